/*
 * Reports organisation-tree loading progress at login as counts of items and of groups.
 */
package com.dh.mm.android.client;

/**
 * Progress of loading the organisation tree at login.
 */
public interface IGetOrganizationListener {
	int onGetOrganizationProgress(int current, int total, int groupIndex, int groupCount);
}
