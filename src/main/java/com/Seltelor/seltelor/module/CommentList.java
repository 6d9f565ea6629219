/*
 * Mutable string fields for one comment row, read by CommentAdapter.getView.
 */
package com.Seltelor.seltelor.module;

public class CommentList {
	public String idx;
	public String content;
    public String username;
    public String userpk;
    public String regdate;
    public String usertype;
    public String url;
}
