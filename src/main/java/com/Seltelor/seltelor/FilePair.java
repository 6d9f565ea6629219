/*
 * Holds a name together with a File in two public, mutable fields.
 */
package com.Seltelor.seltelor;

import java.io.File;

public class FilePair {
	public String name;
	public File file;
	
	public FilePair(String name, File file) {
		this.name = name;
		this.file = file;
	}
}
