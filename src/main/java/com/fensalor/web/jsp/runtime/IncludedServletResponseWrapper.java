/*
 * Sends an included resource's output into the including page's JspWriter. getWriter returns a
 * PrintWriter over that writer, and getOutputStream works only when the writer is a JspWriterImpl,
 * whose buffer is flushed first so earlier text comes before the byte output.
 */
package com.fensalor.web.jsp.runtime;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.servlet.jsp.JspWriter;

class IncludedServletResponseWrapper extends HttpServletResponseWrapper {

	private JspWriter jspWriter;
	private PrintWriter printWriter;

	IncludedServletResponseWrapper(HttpServletResponse response, JspWriter out)
	throws IOException {
		super(response);
		this.jspWriter = out;
		this.printWriter = new PrintWriter(out);
	}

	public PrintWriter getWriter() throws IOException {
		return printWriter;
	}

	public ServletOutputStream getOutputStream() throws IOException {
		if (jspWriter instanceof JspWriterImpl) {
			((JspWriterImpl)jspWriter).flushBuffer();
			return super.getOutputStream();
		}

		throw new IllegalStateException("getWriter() already called.");
	}
	
	void clearChainedBuffer() throws IOException {
		jspWriter.clear();
	}
	
	public void resetBuffer() {
		try {
			// An IOException from clearing is dropped here because resetBuffer cannot declare it.
			jspWriter.clearBuffer();			
		} catch (IOException ignore) {}
	}
}
