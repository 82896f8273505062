/*
 * Stand-in for com.ibm.juno.core.ini.ConfigFile of a REST/serialization framework,
 * which can't be had: an INI-style configuration file (key = value lines, [section] headers,
 * # comments) that can be read, changed and saved. Keys before the first header are in the
 * default section (name null).
 */
package com.ibm.juno.core.ini;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ConfigFile {

	private final File file;
	private final Map<String,Section> sections = new LinkedHashMap<String,Section>();

	/** Reads the file (a missing file gives an empty configuration). */
	public ConfigFile(File file) throws IOException {
		this.file = file;
		reload();
	}

	/** Reads the file again, dropping unsaved changes. */
	public synchronized ConfigFile reload() throws IOException {
		sections.clear();
		Section cur = getSection(null);
		List<String> comments = new ArrayList<String>();
		if (file.exists()) {
			BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
			try {
				String line;
				while ((line = r.readLine()) != null) {
					String t = line.trim();
					if (t.isEmpty())
						continue;
					if (t.startsWith("#")) {
						comments.add(t.substring(1));
					} else if (t.startsWith("[") && t.endsWith("]")) {
						cur = getSection(t.substring(1, t.length() - 1).trim());
						cur.headerComments.addAll(comments);
						comments.clear();
					} else {
						int i = t.indexOf('=');
						String k = (i < 0 ? t : t.substring(0, i)).trim();
						String v = i < 0 ? "" : t.substring(i + 1).trim();
						if (cur.isEmpty())
							cur.headerComments.addAll(comments);
						comments.clear();
						cur.put(k, v);
					}
				}
			} finally {
				r.close();
			}
		}
		getSection(null).headerComments.addAll(comments);
		return this;
	}

	/** The section of that name (null for the default section), created when missing. */
	public synchronized Section getSection(String name) {
		Section s = sections.get(name);
		if (s == null) {
			s = new Section();
			sections.put(name, s);
		}
		return s;
	}

	/** True when the configuration has no keys and no comments. */
	public synchronized boolean isEmpty() {
		for (Section s : sections.values())
			if (!s.isEmpty() || !s.headerComments.isEmpty())
				return false;
		return true;
	}

	/** Adds comment lines above the section (null for the default section). */
	public synchronized ConfigFile addHeaderComments(String section, String... comments) {
		getSection(section).headerComments.addAll(Arrays.asList(comments));
		return this;
	}

	/** Sets a key of the default section, or of a section when the key is "section/key". */
	public synchronized ConfigFile append(String key, Object value) {
		int i = key.indexOf('/');
		Section s = getSection(i < 0 ? null : key.substring(0, i));
		s.put(i < 0 ? key : key.substring(i + 1), value == null ? "" : value.toString());
		return this;
	}

	/** Writes the configuration to its file. */
	public synchronized ConfigFile save() throws IOException {
		Writer w = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
		try {
			for (Map.Entry<String,Section> e : sections.entrySet()) {
				Section s = e.getValue();
				if (e.getKey() != null) {
					if (s.isEmpty() && s.headerComments.isEmpty())
						continue;
					w.write("\n");
				}
				for (String c : s.headerComments)
					w.write("#" + c + "\n");
				if (e.getKey() != null)
					w.write("[" + e.getKey() + "]\n");
				for (Map.Entry<String,String> kv : s.entrySet())
					w.write(kv.getKey() + " = " + kv.getValue() + "\n");
			}
		} finally {
			w.close();
		}
		return this;
	}

	/** The keys and values of one section. */
	public static class Section extends LinkedHashMap<String,String> {
		private static final long serialVersionUID = 1L;
		private final List<String> headerComments = new ArrayList<String>();

		public String getString(String key) {
			return get(key);
		}

		public String getString(String key, String defVal) {
			String s = get(key);
			return s == null ? defVal : s;
		}
	}
}
