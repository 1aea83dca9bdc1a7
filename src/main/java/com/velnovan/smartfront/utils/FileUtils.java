/*
 * Appends text to a file, which FileWriter creates if it is absent; I/O errors are only printed.
 */
package com.velnovan.smartfront.utils;

import java.io.FileWriter;
import java.io.IOException;

public class FileUtils {

	// 追加写入文本
	public static void addTxtContent(String path, String content) {
		try {
			FileWriter writer = new FileWriter(path, true);
			writer.write(content);
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
