/*
 * Reads a block of text lines from a stream: a count, one length per line, then the whole text as
 * UTF-8. It splits the decoded text into separate strings once, when the object is built.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class TextFile
{
	public int lineCount;
	private String[] lines; 
	
	public TextFile(DataInputStream inputStream) throws IOException {
		lineCount = inputStream.readUnsignedShort();
		Debug.logInt("lines", lineCount);
		short[] lineOffsets = new short[lineCount + 1];
		for (int i = 1; i <= lineCount; i++)
			lineOffsets[i] = (short) (lineOffsets[(i - 1)] + inputStream.readUnsignedByte());
		int totalLength = inputStream.readInt();
		byte[] rawData = new byte[totalLength];
		inputStream.readFully(rawData, 0, totalLength);
		String allText = new String(rawData, 0, totalLength, "UTF-8");
		lines = new String[lineCount];
		for (int i = 0; i < lineCount; i++)
			lines[i] = allText.substring(lineOffsets[i], lineOffsets[(i + 1)]);
		Debug.log("Load", new StringBuffer().append("Text File End, Lines = ").append(lineCount).toString());
		System.gc();
	}
	public final String getLine(int index) {
		// An index out of range gives an empty string rather than an exception.
		if ((index >= 0) && (index < lineCount)) return lines[index];
		return "";
	}
}
