/* Stand-in for the maker's native player library libSimplePlayer.so, which is not to be had.
 * LoginActivity loads it with System.loadLibrary("SimplePlayer"); the app calls no native
 * method of it, so an empty library that loads is all it needs. */
void SimplePlayer_standIn(void) {}
