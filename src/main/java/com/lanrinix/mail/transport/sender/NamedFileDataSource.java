/*
 * File-backed data source that reports a caller-given name instead of the file's own name, so
 * attachments keep their display name.
 */
package com.lanrinix.mail.transport.sender;

import java.io.File;

import javax.activation.FileDataSource;

class NamedFileDataSource extends FileDataSource {
	private final String name;

	public NamedFileDataSource(File file, String name) {
		super(file);
		this.name = name;
	}

	public NamedFileDataSource(String path, String name) {
		super(path);
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}
}
