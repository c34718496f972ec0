/*
 * Models a timeline as three nested Serializable levels: an outer object with an int f, a total
 * and a list of entries; entries that each carry a date, name, ids, a count, a raw data string and
 * one post; and posts that hold a title, a user, a token and two file lists. All values pass
 * through setters and getters that store and return references unchanged, so lists and nested
 * objects are shared with callers.
 */
package me.solrelor.entity;

import com.example.treeaddwritedemo.util.CloudAlbumUser;

import java.io.Serializable;
import java.util.ArrayList;

public class TimeLineFourEntity implements Serializable{

	/**
	 * A fixed version id keeps serialized instances readable after compatible edits; changing it
	 * makes earlier serialized data fail to load.
	 */
	private static final long serialVersionUID = 5647125044480649489L;

	private int f;

	/**
	 * The total is stored as text, so callers must parse it before doing any arithmetic.
	 */
	private String total;

	/**
	 * Null until setTimeline runs; getTimeline returns this same list, not a copy.
	 */
	private ArrayList<TimelineEntity> timeline;

	public void setF(int f) {
		this.f = f;
	}

	public void setTotal(String total) {
		this.total = total;
	}

	public void setTimeline(ArrayList<TimelineEntity> timeline) {
		this.timeline = timeline;
	}

	public int getF() {
		return f;
	}

	public String getTotal() {
		return total;
	}

	public ArrayList<TimelineEntity> getTimeline() {
		return timeline;
	}

	/**
	 * Static nested, so entries can be built and serialized without an outer instance.
	 */
	public static class TimelineEntity implements Serializable {

		private static final long serialVersionUID = 6233556083976030191L;

		/**
		 * An int that defaults to 0 when never set.
		 */
		private int date;

		private String name;

		private String active;

		private String id;

		private int subcate_id;

		private int num;

		/**
		 * The single post for this entry; null until setPost runs.
		 */
		private PostEntity post;
		
		private String data;
		
		
		public String getData() {
			return data;
		}

		public void setData(String data) {
			this.data = data;
		}

		public String getActive() {
			return active;
		}

		public void setActive(String active) {
			this.active = active;
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public void setDate(int date) {
			this.date = date;
		}

		public void setSubcate_id(int subcate_id) {
			this.subcate_id = subcate_id;
		}

		public void setName(String name) {
			this.name = name;
		}

		public void setNum(int num) {
			this.num = num;
		}

		public void setPost(PostEntity post) {
			this.post = post;
		}

		public int getDate() {
			return date;
		}

		public int getSubcate_id() {
			return subcate_id;
		}

		public String getName() {
			return name;
		}

		public int getNum() {
			return num;
		}

		public PostEntity getPost() {
			return post;
		}

		public static class PostEntity implements Serializable {

			private static final long serialVersionUID = -2196531698957336280L;

			private String id;

			private String title;

			/**
			 * Every field type here must also be Serializable, including CloudAlbumUser and the
			 * file image entries, or writing a post fails with NotSerializableException.
			 */
			private CloudAlbumUser user;
			
			private String social_token;

			private ArrayList<MineJiayuEntity.FileImageEntity> file_image;

			private ArrayList<String> files;
			
			public String getSocial_token() {
				return social_token;
			}

			public void setSocial_token(String social_token) {
				this.social_token = social_token;
			}

			public void setId(String id) {
				this.id = id;
			}

			public void setTitle(String title) {
				this.title = title;
			}

			public void setUser(CloudAlbumUser user) {
				this.user = user;
			}

			public void setFile_image(ArrayList<MineJiayuEntity.FileImageEntity> file_image) {
				this.file_image = file_image;
			}

			public void setFiles(ArrayList<String> files) {
				this.files = files;
			}

			public String getId() {
				return id;
			}

			public String getTitle() {
				return title;
			}

			public CloudAlbumUser getUser() {
				return user;
			}

			public ArrayList<MineJiayuEntity.FileImageEntity> getFile_image() {
				return file_image;
			}

			public ArrayList<String> getFiles() {
				return files;
			}
			
			

		}
		
		

	}
	
	

}
