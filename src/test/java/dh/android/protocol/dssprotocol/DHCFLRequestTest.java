/*
 * Round-trips a cuControlMatrix request whose values hold Chinese text and the characters & and
 * <>. It serializes the request, encodes it as GBK and splits out the packet again with
 * DHHttpStack. The same packet is then read twice, once as a DHCFLRequest for its headers and once
 * as a DHCFLLoadDataResponse for the task XML.
 */
package dh.android.protocol.dssprotocol;

import static org.junit.Assert.assertEquals;

import dh.android.protocol.http.DHHttpStack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DHCFLRequestTest {
	// A cuControlMatrix request as the client sends it (GBK bytes) and the server reads it.
	@Test
	public void controlMatrixRequestCarriesTheTask() throws Exception {
		// Task and Window are inner classes, so each needs an enclosing DHCFLLoadDataResponse
		// instance. Throwaway instances serve that purpose.
		DHCFLLoadDataResponse.Task task = new DHCFLLoadDataResponse().new Task();
		DHCFLLoadDataResponse.Window window = new DHCFLLoadDataResponse().new Window();
		task.getMap().put("name", "任务<一>");
		task.getMap().put("tvWallCfgId", "1");
		window.getMap().put("decodeId", "2000001");
		window.getMap().put("tvIdx", "3");
		window.getMap().put("visitorMode", null);
		task.getWindow().push(window);
		DHCFLRequest request = new DHCFLRequest("cuControlMatrix");
		request.setSequence(9);
		// The & in decoderId and the <> in the task name must come back unchanged, through both
		// the header and the XML body.
		request.put("decoderId", "解码器&1").put("cmd", "1").addXml(task.toXml());

		DHHttpStack packet = new DHHttpStack();
		// The GBK bytes are turned into one char per byte, so the packet is parsed as the server
		// would read raw bytes.
		String wire = new String(request.serialize().packet().getBytes("GBK"), "ISO-8859-1");
		assertEquals(0, packet.parse(wire));
		// A length equal to the char count means the packet's declared size is the GBK byte count,
		// not the number of Java chars.
		assertEquals(wire.length(), packet.getLength());
		DHCFLRequest read = new DHCFLRequest();
		read.deserialize(packet);
		DHCFLLoadDataResponse tasks = new DHCFLLoadDataResponse();
		// The same parsed packet is deserialized a second time, to read its XML body as tasks.
		tasks.deserialize(packet);

		assertEquals("cuControlMatrix", read.getOperation());
		assertEquals(9, read.getSequence());
		assertEquals("解码器&1", read.get("decoderId"));
		assertEquals(1, read.getInt("cmd"));
		DHCFLLoadDataResponse.Task readTask = tasks.getTasks().get(0);
		assertEquals("任务<一>", readTask.getName());
		assertEquals("1", readTask.getCfgId());
		assertEquals("2000001", readTask.getWindow().get(0).getDecodeId());
		// The tvIdx text "3" is read back as the int 3.
		assertEquals(3, readTask.getWindow().get(0).getTvIdx());
	}
}
