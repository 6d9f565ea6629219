package com.Seltelor.seltelor.contents.newsfeed;

/**
 * A plain holder for one feed row. Every field may be null.
 */
public class NewsFeedItem {

	public String rn;					// rnRow Number
	public String active_status;		// active_status
	public String idx;					// feed ID
	public String object_fk;			// user ID
	public String feed_type;			// feed type A~J
												// A :Featured Artwork, B : Featured Event
												// C : Available JOB, D : Like, E : Comment
												// F : Rescape, G : Feedback, H : Discussion, I : SOCIETY, J : Follow,
	public String feed_fk;				// user 또는 object id
	public String create_date;			// 등록경과일수를 센 메시지로 표시 ( 3일 전에 리스케이프 더미랜드 )
	public String create_time;			// create_time
	public String feed_status;			// type F인 경우 'AAA'아니면 feed_status
	public String name_kr;				// kr name
	public String name_en;				// en name
	public String object_type;			// user type ( 'A', 'G')  or ( 'A', 팔로우 한아티스트, 'G', 팔로우한 갤러리)
	public String info1;				// type A:medium, type B:등록경과일,type C:period
	public String info2;				// type A:dimension, type B:location, type C:remuneration
	public String info3;				// type A:img1, type B:image, type C:img1
	public String sns_picture_src;		// 유저이미지 ( type B:picture_src, type C:img2)
	public String info4;	// TypeC Company logo // type B:event,artwork code
	public boolean isMedia;		// media Artwork
	public String object_code;
	/**
	 * For J rows, this is the followed user's id. target_object_type decides whether it is an
	 * artist or a gallery.
	 */
	public String target_fk;			// target_object_type==' ' or 'A' or 'G'
	public String target_object_type;	

	/**
	 * Gives the label shown in the row's link text. A null or unknown feed_type returns "". The
	 * constant-first equals keeps null from throwing.
	 */
	public String getFeedTypeToText(){
		return "A".equals(feed_type) ? "Artworks" :
				"B".equals(feed_type) ? "Events" :
						"C".equals(feed_type) ? "Jobs" :
								"D".equals(feed_type) ? "Like" :
										"E".equals(feed_type) ? "Comment" :
												"F".equals(feed_type) ? "Rescape" :
														"G".equals(feed_type) ? "Feedback" :
																"H".equals(feed_type) ? "Discussion" :
																		"I".equals(feed_type) ? "Society" :
																				"J".equals(feed_type) ? "Follow" : "";

	}
}
