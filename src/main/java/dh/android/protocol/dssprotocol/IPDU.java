/*
 * Pairs serialize and deserialize, so each message type converts both to and from a DHHttpStack.
 */
package dh.android.protocol.dssprotocol;

import dh.android.protocol.http.DHHttpStack;

/** One message of the platform protocol: written to a packet, or read from one. */
public interface IPDU {
	DHHttpStack serialize();

	/** false when the packet does not hold this message. */
	boolean deserialize(DHHttpStack packet);
}
