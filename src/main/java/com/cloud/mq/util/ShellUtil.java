package com.cloud.mq.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class ShellUtil {

	/**
	 * Runs a command and returns what it prints, without the line end after its last line.
	 */
	public static String exec(String command) throws IOException {
		Process process = Runtime.getRuntime().exec(command);
		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		try {
			StringBuilder output = new StringBuilder();
			String line;
			while ( (line = reader.readLine()) != null ) {
				if ( output.length() > 0 ) 
					output.append('\n');
				output.append(line);
			}
			return output.toString();
		} finally {
			reader.close();
		}
	}
}
