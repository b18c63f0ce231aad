/*
 * Parses one semicolon-separated booking line into issue name, service code and hours, which must
 * be present, plus an optional date and text that stay null when absent or blank.
 */
package com.ralteno.turbo;

import java.util.StringTokenizer;

public class BookRecord {

	String issueName;
	String serviceCode;
	String hours;
	String date;
	String text;

	public BookRecord(String line) {
		// A blank before each ';' keeps empty fields, which StringTokenizer would skip; trim drops it.
		StringTokenizer tokenizer = new StringTokenizer(line.replace(";", " ;"), ";");
		// With fewer than three fields nextToken throws NoSuchElementException; for example
		// ABC-1;dev;2;;note gives a null date and the text note.
		issueName = tokenizer.nextToken().trim();
		serviceCode = tokenizer.nextToken().trim();
		hours = tokenizer.nextToken().trim();
		if (tokenizer.hasMoreElements()) {
			String token = tokenizer.nextToken().trim();
			date = token.isEmpty() ? null : token;
		}
		if (tokenizer.hasMoreElements()) {
			String token = tokenizer.nextToken().trim();
			text = token.isEmpty() ? null : token;
		}
	}

	public String getDate() {
		return date;
	}

	public String getIssueName() {
		return issueName;
	}

	public String getServiceCode() {
		return serviceCode;
	}

	public String getHours() {
		return hours;
	}

	public String getText() {
		return text;
	}

}
