/*
 * Holds one generated candidate as a Text, storing its text, content, role, finish reason and tool
 * calls, all filled in through setters by the parser. The text field backs getData, getText and
 * toString alike.
 */
package com.zoho.platformai.ai.responseparser.googlepalm;

import com.zoho.platformai.ai.model.Text;
import com.zoho.platformai.ai.model.Tool;

import java.util.List;

public class GooglePalmTextImpl implements Text{
	
	private String text;
	private List<Tool> tool_calls;
	private String finish_reason;
	private String role;
	private String content;

	@Override
	public String getContent() {
		return content;
	}
	public GooglePalmTextImpl() {
	}
	public GooglePalmTextImpl(String text) {
		this.text = text;		
	}

	@Override
	public String getData() {
		return text;
	}

	@Override
	public List<Tool> getTool_calls() {
		return tool_calls;
	}

	public String getText() {
		return text;
	}

	@Override
	public String getFinish_reason() {
		return finish_reason;
	}
	
	public void setText(String text) {
		this.text = text;
	}
	
	public void setTool_calls(List<Tool> tool_calls) {
		this.tool_calls = tool_calls;
	}
	@Override
	public String toString() {
		return text;
	}

	public void setFinish_reason(String fr) {
		this.finish_reason = fr;
	}
	
	/**
	 * Both fields are written, so content and text stay equal unless setText is called afterwards.
	 */
	public void setContent(String content) {
		this.content = content;
		this.text = content;
	}
	
	public void setRole(String role) {
		this.role = role;
	}
	
	@Override
	public String getRole() {
		return this.role;
	}
}
