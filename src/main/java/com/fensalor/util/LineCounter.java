package com.fensalor.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Count lines of source files, usage: LineCounter [args]. The "args" are file
 * or directory names, and can contain wildcards '*' and '?' which match 0 or
 * more characters and 1 character. A name without wildcards counts all
 * ".java" files in it and all its subdirectories.
 */
public class LineCounter {
	public static void main(String[] args) throws IOException {
		int total = 0;
		for (int i = 0; i < args.length; i++)
			total += countLines(args[i]);
		System.out.printf("%10d: Total\n", total);
	}

	/**
	 * Names without '*' or '?' count every ".java" file under that name. Otherwise the last path
	 * component is the pattern, and a name with no separator uses "." as its directory.
	 */
	public static int countLines(String fname) throws IOException {
		fname = fname.replace('/', File.separatorChar);
		if (fname.indexOf('*') == -1 && fname.indexOf('?') == -1)
			return countLines(new File(fname), "*.java");
		else {
			String path;
			String pattern;
			int slash = fname.lastIndexOf(File.separatorChar);
			if (slash == -1) {
				path = ".";
				pattern = fname;
			} else {
				path = fname.substring(0, slash);
				pattern = fname.substring(slash + 1);
			}
			return countLines(new File(path), pattern);
		}
	}

	public static int countLines(File path, String pattern) throws IOException {
		int total = 0;
		if (path.isFile()) // a file
		{
			if (pattern != null) {
				// The separator is passed as sep, so '*' cannot match across it, although matching
				// is done only on the bare file name here.
				LikeMatcher matcher = new LikeMatcher('*', '?', File.separatorChar);
				if (matcher.match(pattern, path.getName()))
					total += countFileLines(path);
			} else
				total += countFileLines(path);
		} else if (path.isDirectory()) // a directory
		{
			File[] files = path.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++)
					total += countLines(files[i], pattern);
			}
		}
		return total;
	}

	private static int countFileLines(File file) throws IOException {
		InputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(file));
			// Counts '\n' bytes, so a final line without a trailing newline is not counted.
			int count = 0;
			int c;
			while ((c = in.read()) != -1) {
				if (c == '\n')
					count++;
			}
			System.out.printf("%10d: %s\n", count, file.getPath());
			return count;
		} finally {
			if (in != null)
				in.close();
		}
	}
}
