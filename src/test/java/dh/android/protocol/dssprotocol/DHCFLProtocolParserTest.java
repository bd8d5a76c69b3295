/*
 * Feeds DHCFLProtocolParser the bytes of serialized DHCFLResponse packets, cut and joined as a TCP
 * reader might deliver them, and checks the typed PDUs it reports. The listener appends each PDU,
 * its command and each progress call to lists, which the tests read after parsing. Record parsing
 * depends on the static DSSInfo version, so tearDown clears it to keep one test from affecting the
 * next.
 */
package dh.android.protocol.dssprotocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dh.mm.android.client.NativeHelper;
import com.dh.mm.android.client.RecordInfo;
import com.dh.mm.android.utilty.DSSInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DHCFLProtocolParserTest {
	/**
	 * The parser's listener fills these three lists, in the order it delivers.
	 */
	private final List<IPDU> mPdus = new ArrayList<IPDU>();
	private final List<int[]> mProgress = new ArrayList<int[]>();
	private final List<Integer> mCommands = new ArrayList<Integer>();
	/**
	 * JUnit makes a new instance for each test, so every test gets a fresh parser and no buffered
	 * partial data carries over.
	 */
	private final DHCFLProtocolParser mParser = new DHCFLProtocolParser(new IDHCFLProtocolListener() {
		public void onOperation(Operation operation) {
			mPdus.add(operation.getPDU());
			mCommands.add(operation.getCommand());
		}

		public void onParseProgress(int nCurrent, int nTotal) {
			mProgress.add(new int[] { nCurrent, nTotal });
		}
	});

	/**
	 * The response returned can be chained with put or addXml before it is serialized.
	 */
	private static DHCFLResponse answer(String strOperation, int nSequence) {
		DHCFLResponse pdu = new DHCFLResponse();
		pdu.setOperation(strOperation);
		pdu.setSequence(nSequence);
		return pdu;
	}

	// what the TCP reader hands the parser: the bytes on the wire, one char each
	private static String wire(DHCFLResponse pdu) throws Exception {
		// ISO-8859-1 maps each byte 0–255 to the char of the same value. The multi-byte Chinese
		// text therefore passes through the String unchanged, and the String length equals the
		// byte count.
		return new String(pdu.serialize().packetBytes(), "ISO-8859-1");
	}

	private static RecordInfo record(int nStart, String strFile) {
		// The end time is the start plus 599. For example, a start of 1700000600 gives 1700001199,
		// as asserted below. The length 123456, the handle 77 and the camera id 1000001$0 are
		// fixed.
		return new RecordInfo(3, 1, 0, nStart, nStart + 599, strFile, 123456, 0, 1, 2, 77, "1000001", 0, 0, "", "1000001$0");
	}

	@After
	public void tearDown() {
		// Clears the version set by the record test, so later tests parse without it.
		DSSInfo.setDssVersion("");
	}

	@Test
	public void packetSplitAcrossReadsAndTwoInOneRead() throws Exception {
		String login = wire(answer("cuLogin", 1).put("userId", "7").put("version", "2.2.0"));
		String status = wire(answer("cuDeviceStatus", 0).put("deviceId", "1000001").put("status", "2"));
		String stream = login + status;
		// nCut stops 5 chars short of the end of the login packet. The third piece therefore holds
		// the login's last 5 chars plus the whole status packet.
		int nCut = login.length() - 5;
		// The parser returns -5 while the data held is not yet a whole packet: after the first 10
		// chars, and again with the tail still missing. It returns 0 once everything held has been
		// consumed.
		assertEquals(-5, mParser.parseStream(stream.substring(0, 10)));
		assertEquals(-5, mParser.parseStream(stream.substring(10, nCut)));
		assertEquals(0, mParser.parseStream(stream.substring(nCut)));

		// Both packets are delivered from the single final read, in wire order.
		assertEquals(2, mPdus.size());
		DHCFLLoginResponse loginPdu = (DHCFLLoginResponse) mPdus.get(0);
		// The status 200 is read although answer never sets a status code.
		assertEquals(200, loginPdu.getStatusCode());
		assertEquals(1, loginPdu.getSequence());
		assertEquals(7, loginPdu.getUserId());
		assertEquals("2.2.0", loginPdu.getVersion());
		// cuDeviceStatus comes from the server, and the parser turns it into a request type rather
		// than a response.
		DHCFLDeviceStatusRequest statusPdu = (DHCFLDeviceStatusRequest) mPdus.get(1);
		assertEquals("1000001", statusPdu.getDeviceId());
		assertEquals(2, statusPdu.getStatus());
	}

	@Test
	public void deviceFileWithRightsAndChineseNames() throws Exception {
		String file = wire(answer("cuGetFile", 4).addXml("<department id=\"1\" name=\"总部\">"
				+ "<department id=\"2\" name=\"一楼\"/>"
				+ "<device id=\"1000001\" title=\"大门\" typeid=\"65537\" assistStream=\"1\" liveRight=\"1,2\" talkRight=\"ok\">"
				+ "<channel id=\"1000001$0\" num=\"1\" title=\"门口\"/><channel id=\"1000001$1\" num=\"2\" title=\"车库\"/>"
				+ "</device></department><decoder id=\"2000001\" mode=\"0\"/>"));
		// The XML body is cut in the middle, so the parser must hold a partial body across two
		// calls.
		int nHalf = file.length() / 2;
		assertEquals(-5, mParser.parseStream(file.substring(0, nHalf)));
		assertEquals(0, mParser.parseStream(file.substring(nHalf)));

		// The last progress call reports current and total both equal to the packet's char count,
		// which means fully read.
		int[] last = mProgress.get(mProgress.size() - 1);
		assertEquals(file.length(), last[0]);
		assertEquals(file.length(), last[1]);
		DHCFLGetFileResponse pdu = (DHCFLGetFileResponse) mPdus.get(0);
		// The nested department belongs to the root, not to the top level. The decoder is kept
		// apart in getDecoders, keyed by its id.
		assertEquals(1, pdu.getDepartments().size());
		DHCFLGetFileResponse.Department root = pdu.getDepartments().get(0);
		assertEquals("总部", root.getName());
		assertEquals("一楼", root.getDepartment().get(0).getName());
		DHCFLGetFileResponse.Device device = root.getDevice().get(0);
		assertEquals("大门", device.getTitle());
		assertEquals(65537, device.getTypeid());
		assertEquals(1, device.getAssistStream());
		assertEquals(2, device.getChannelCount());
		assertEquals("车库", device.getChannel().get(1).getTitle());
		assertEquals("2", device.getChannel().get(1).getNum());
		assertEquals("1,2", device.getLiveright());
		// A missing ptzRight attribute gives null, not an empty string.
		assertNull(device.getPtzright());
		assertEquals("ok", device.getTalkRight());
		assertEquals("0", pdu.getDecoders().get("2000001").getDocoderMode());
	}

	@Test
	public void recordListOf2xAnd3xRecords() throws Exception {
		DHCFLResponse old = answer("cuQueryRecord", 5);
		// putRecords(false, …) writes the 2.x record layout and putRecords(true, …) the 3.x one.
		// The parser picks the layout from the DSSInfo version when it parses, so the version is
		// set before each parseStream call.
		old.setBody(NativeHelper.putRecords(false, record(1700000000, "录像一.dav"), record(1700000600, "b.dav")));
		DHCFLResponse new3x = answer("cuQueryRecord", 6);
		new3x.setBody(NativeHelper.putRecords(true, record(1700001200, "录像三.dav")));

		DSSInfo.setDssVersion("2.2.1");
		mParser.parseStream(wire(old));
		DSSInfo.setDssVersion("3.0.2");
		mParser.parseStream(wire(new3x));

		RecordInfo[] two = ((DHCFLQueryRecordResponse) mPdus.get(0)).getmRecordInfos();
		assertEquals(2, two.length);
		assertEquals("录像一.dav", two[0].getmFileName());
		// The start is 1700000600, so the end is 1700000600 + 599 = 1700001199.
		assertEquals(1700000600, two[1].getmStartTime());
		assertEquals(1700001199, two[1].getmEndTime());
		assertEquals(77, two[1].getmFileHandle());
		RecordInfo[] one = ((DHCFLQueryRecordResponse) mPdus.get(1)).getmRecordInfos();
		assertEquals(1, one.length);
		assertEquals("录像三.dav", one[0].getmFileName());
		assertEquals(123456, one[0].getmLength());
		assertEquals("1000001$0", one[0].getmCamerId());
	}

	@Test
	public void dmsLookupAndDeviceTreeHaveTheirOwnCommands() throws Exception {
		// Both answers come in one read. The second, cuGetDevDms, must become the DMS lookup type.
		mParser.parseStream(wire(answer("cuGetDevTree", 1)) + wire(answer("cuGetDevDms", 2)));

		assertTrue(mPdus.get(1) instanceof DHCFLGetDMSServerByIdResponse);
		// The two operations must map to different commands, so a listener can tell them apart.
		assertNotEquals(mCommands.get(0), mCommands.get(1));
	}

	@Test
	public void emptySnapshotPictureGivesNoBytes() throws Exception {
		mParser.parseStream(wire(answer("cuSnapPicBak", 0).put("deviceId", "1000001").put("picture", "")));

		// An empty picture attribute gives a zero-length array, not null.
		assertEquals(0, ((DHCFLSnapPicDataRequest) mPdus.get(0)).getPicture().length);
	}

	@Test
	public void unknownOperationIsSkipped() throws Exception {
		// The unknown operation is dropped, yet the heartbeat after it is still parsed. The return
		// of 0 shows both packets were consumed.
		assertEquals(0, mParser.parseStream(wire(answer("cuNoSuchThing", 1).put("a", "b")) + wire(answer("cuHeartbeat", 2))));

		assertEquals(1, mPdus.size());
		assertTrue(mPdus.get(0) instanceof DHCFLHeartBeatResponse);
		assertEquals(2, ((DHCFLResponse) mPdus.get(0)).getSequence());
	}
}
