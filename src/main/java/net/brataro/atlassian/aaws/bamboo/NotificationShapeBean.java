/*
 * Holds the text of a Bamboo notification as plain strings for serialization: its description,
 * email subject, HTML and plain email bodies, and instant-message content. The converting
 * constructor reads each value from the notification once. The setters let the bean be filled one
 * field at a time after the no-argument constructor, as a deserializer would do.
 */
package net.brataro.atlassian.aaws.bamboo;

import com.atlassian.bamboo.notification.Notification;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "notification")
@XmlAccessorType(XmlAccessType.FIELD)
public class NotificationShapeBean {
	
	private String	description		= null;
	private String	emailSubject	= null;
	private String	htmlEmailContent	= null;
	private String	imContent		= null;
	private String	textEmailContent	= null;
	
	/**
	 * Leaves every field null; it is used when the bean is built reflectively and then filled
	 * through the setters.
	 */
	public NotificationShapeBean() {
	}
	
	public NotificationShapeBean(Notification notification) {
		this.description = notification.getDescription();
		// A failure while building the email subject, or either email body below, leaves that
		// field null instead of aborting construction. The description and IM content reads are
		// not guarded, so an exception from them still reaches the caller.
		try {
			this.emailSubject = notification.getEmailSubject();
		} catch (Exception e) {
			this.emailSubject = null;
		}
		try {
		this.htmlEmailContent = notification.getHtmlEmailContent();
		} catch (Exception e) {
			this.htmlEmailContent = null;
		}
		this.imContent = notification.getIMContent();
		try {
			this.textEmailContent = notification.getTextEmailContent();
		} catch (Exception e) {
			this.textEmailContent = null;
		}
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public String getEmailSubject() {
		return emailSubject;
	}
	
	public void setEmailSubject(String emailSubject) {
		this.emailSubject = emailSubject;
	}
	
	public String getHtmlEmailContent() {
		return htmlEmailContent;
	}
	
	public void setHtmlEmailContent(String htmlEmailContent) {
		this.htmlEmailContent = htmlEmailContent;
	}
	
	public String getIMContent() {
		return imContent;
	}
	
	public void setIMContent(String imContent) {
		this.imContent = imContent;
	}
	
	public String getTextEmailContent() {
		return textEmailContent;
	}
	
	public void setTextEmailContent(String textEmailContent) {
		this.textEmailContent = textEmailContent;
	}
}
