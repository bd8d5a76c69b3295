package dh.android.protocol.dssprotocol;

/** Receiver of what DHCFLProtocolParser cuts from the stream. */
public interface IDHCFLProtocolListener {
	/** One whole message; the parser reuses the Operation for the next one. */
	void onOperation(Operation operation);

	/** Chars of a large answer (cuGetFile, cuGetDevTree) received so far, of its whole length. */
	void onParseProgress(int nCurrent, int nTotal);
}
