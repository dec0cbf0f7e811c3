/*
 * Finds the classes of a web module whose compiled bytes mention any of a given set of types,
 * using a raw byte search instead of parsing the class file. The constructor turns each searched
 * type into descriptor bytes once. scan() then sends every .class file under WEB-INF/classes, and
 * every .class entry of the class loader's jar files, through the same byte matcher. A class
 * counts as a match as soon as one descriptor occurs anywhere in its bytes.
 */
package com.fensalor.deploy.runtime;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class WebModuleFullSearcher {
	private Set<byte[]> keyWords = new HashSet<byte[]>();
	/**
	 * Candidates grouped by first byte. Every keyword is built with a leading 'L', so this map
	 * holds at most the single key 'L', and matching only starts at that byte.
	 */
	private Map<Byte, List<byte[]>> keyWordStartMap = new HashMap<Byte, List<byte[]>>();
	private WebModule webApp;
	private File moduleFile;

	public WebModuleFullSearcher(WebModule webApp, File moduleFile, Class<?>[] searchFor) {
		this.webApp = webApp;
		this.moduleFile = moduleFile;
		init(searchFor);
	}

	private void init(Class<?>[] searchFor) {
		for (Class<?> clazz : searchFor) {
			String s = clazz.getName();
			s = s.replace(".", "/");
			// For example, java.lang.String becomes "Ljava/lang/String;", the form a type takes
			// inside field and method descriptors.
			s = 'L' + s + ';';
			try {
				keyWords.add(s.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {// ignore
			}
		}

		for (byte[] bytes : keyWords) {
			if (!keyWordStartMap.containsKey(bytes[0])) {
				List<byte[]> list = new ArrayList<byte[]>();
				keyWordStartMap.put(bytes[0], list);
			}

			List<byte[]> list = keyWordStartMap.get(bytes[0]);
			list.add(bytes);
		}
	}

	private void analyze(File file, String fileName, List<String> result) throws IOException {
		FileInputStream in = new FileInputStream(file);
		if (fileName.startsWith(File.separator))
			fileName = fileName.substring(1);
		fileName = fileName.replace("\\", File.separator);
		// Example, with '/' as the separator: "/com/x/A.class" becomes "com/x/A.class", then
		// "com.x.A.class". Cutting the six characters of ".class" leaves "com.x.A".
		String classname = fileName.replace(File.separatorChar, '.').substring(0, fileName.length() - 6);
		analyze(in, classname, false, file.getName(), result);
	}

	private void analyze(File file, JarFile jarFile, JarEntry entry, List<String> result) throws IOException {
		InputStream in = jarFile.getInputStream(entry);
		String entryname = entry.getName();
		String classname = entryname.substring(0, entryname.length() - 6).replace('/', '.');
		analyze(in, classname, true, file.getName(), result);
	}

	private void analyze(InputStream in, String className, boolean isJarEntry, String fileName, List<String> result) throws IOException {
		if (analyze(in))
			result.add(className);
	}

	/**
	 * Returns a fresh copy, so narrowing it during one match attempt never removes entries from
	 * keyWordStartMap. A byte with no candidates yields an empty list.
	 */
	private List<byte[]> scanKeyWordsStart(int b) {
		List<byte[]> rtn = new ArrayList<byte[]>();
		if (keyWordStartMap.containsKey((byte) b))
			rtn = new ArrayList<byte[]>(keyWordStartMap.get((byte) b));
		return rtn;
	}

	/**
	 * Drops each candidate that is too short to have a byte at cursor, or whose byte there differs
	 * from b. Reports whether any candidate survives.
	 */
	private boolean matchKeyWordsPart(int b, int cursor, List<byte[]> matchedWords) {
		List<byte[]> temp = new ArrayList<byte[]>(matchedWords);
		for (byte[] bytes : temp) {
			if (cursor + 1 > bytes.length)
				matchedWords.remove(bytes);
			else if (bytes[cursor] != b)
				matchedWords.remove(bytes);
		}
		return matchedWords.size() > 0;
	}

	/**
	 * A full match needs exactly one survivor, with cursor at its last index; for "La;" the match
	 * completes at cursor 2.
	 */
	private boolean matchKeyWord(int cursor, List<byte[]> matchedWords) {
		if (matchedWords.size() == 1 && cursor + 1 == matchedWords.get(0).length)
			return true;
		else
			return false;
	}

	/**
	 * At a byte that can start a keyword, reads ahead and narrows the candidates at cursor 1, 2
	 * and so on. It stops when one candidate is complete, none remain or the stream ends.
	 */
	private boolean analyze(InputStream input) throws IOException {
		//need two  buffer.
		try {
			if (input != null) {
				input = new BufferedInputStream(input);
				LinkedList<Integer> buffer = new LinkedList<Integer>();
				List<byte[]> matchedWords = new ArrayList<byte[]>();
				int next = 0;
				while ((next = readNext(input, buffer)) != -1) {
					matchedWords = scanKeyWordsStart(next);

					if (matchedWords != null && matchedWords.size() > 0) {
						Stack<Integer> temp = new Stack<Integer>();
						int cursor = 1;
						// temp records every look-ahead byte, including a final -1 at end of
						// stream, so a failed attempt can hand them back.
						next = readIntoBuffer(input, buffer, temp);
						while (matchKeyWordsPart(next, cursor, matchedWords)) {
							if (!matchKeyWord(cursor, matchedWords)) {
								next = readIntoBuffer(input, buffer, temp);
								if (next == -1)
									break;
								cursor++;
							} else
								break;
						}

						//clear SubString
						exactMatchedWords(cursor, matchedWords);

						// exactMatchedWords kept only candidates of length cursor + 1, so a single
						// survivor is a whole descriptor.
						if (matchedWords.size() == 1)
							return true; // find the first matched word. 
						else {
							// Popping reverses the recorded bytes and addFirst reverses them
							// again, so they return in read order. Scanning then resumes just
							// after the start byte, and overlapping occurrences are still seen.
							int count = temp.size();
							while (count > 0) {
								buffer.addFirst(temp.pop());
								count = temp.size();
							}
							matchedWords.clear();
						}
					}
				}
			}
			return false;
		} finally {
			if (input != null)
				input.close();
		}
	}

	private void exactMatchedWords(int cursor, List<byte[]> matchedWords) {
		List<byte[]> temp = new ArrayList<byte[]>(matchedWords);
		for (byte[] bytes : temp) {
			if (bytes.length != cursor + 1)
				matchedWords.remove(bytes);
		}
	}

	/**
	 * Pushed-back bytes are served before new ones. input.read() gives -1 at end of stream, which
	 * ends the outer loop.
	 */
	private int readNext(InputStream input, LinkedList<Integer> buffer) throws IOException {
		int next;
		if (buffer.size() == 0) {
			next = input.read();
		} else {
			next = buffer.poll();
		}

		return next;
	}

	private int readIntoBuffer(InputStream input, LinkedList<Integer> source, Stack<Integer> target) throws IOException {
		int next;
		next = readNext(input, source);
		target.push(next);
		return next;
	}

	/**
	 * Returns dotted class names, those from WEB-INF/classes first. Each JarFile is closed even
	 * when scanning it throws.
	 */
	public List<String> scan() throws IOException {
		List<String> classes = new ArrayList<String>();
		//classes directory
		File classesdir = new File(moduleFile, "WEB-INF" + File.separator + "classes");
		if (classesdir.isDirectory()) {
			scanDir(classesdir, "", classes);
		}
		//jar files
		File[] jarFiles = webApp.getClassLoader().getJarFiles();
		for (File file : jarFiles) {
			JarFile jar = new JarFile(file);
			try {
				scanJar(file, jar, classes);
			} finally {
				jar.close();
			}
		}
		return classes;
	}

	private void scanDir(File dir, String base, List<String> result) throws IOException {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				String filename = base + File.separator + file.getName();
				if (file.isDirectory())
					scanDir(file, filename, result);
				else if (file.getName().endsWith(".class"))
					analyze(file, filename, result);
			}
		}
	}

	private void scanJar(File file, JarFile jar, List<String> result) throws IOException {
		Enumeration<JarEntry> en = jar.entries();
		while (en.hasMoreElements()) {
			JarEntry entry = en.nextElement();
			String entryname = entry.getName();
			if (entryname.endsWith(".class"))
				analyze(file, jar, entry, result);
		}
	}
}
