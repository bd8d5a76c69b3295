// Stand-in for the video SDK's play handle: an opaque handle that AVPlaySDK hands out.
package com.mm.android.avplaysdk;

public interface IPlayHandle {
}
