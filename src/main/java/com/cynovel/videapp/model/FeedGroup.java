/*
 * Plain holder that groups options and users under one creation date and friend id.
 */
package com.cynovel.videapp.model;

import java.util.List;

public class FeedGroup {
	public Integer created_date;
	public Integer friend_id;
	public List<Option> options;
	public List<User> users;
}
