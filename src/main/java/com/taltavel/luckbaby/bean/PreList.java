/*
 * Holds one page of the record list reply: pages and total describe the whole result, list holds
 * this page's entries, and addItem lets a screen grow one PreList as further pages arrive. Each
 * ListBean is one uploaded record with its mid, times, file path, length, reply count and scores.
 * Of its fields only scoreRemark is not filled from the JSON.
 */
package com.taltavel.luckbaby.bean;

import java.util.List;

/**
 * The reply of record/getRecordList.do (one page of the user's uploaded records), read with
 * fastjson.
 */
public class PreList {

	private int pages;
	private int total;
	/**
	 * Null when the reply has no list; addItem calls addAll on it, so it must be set, and
	 * modifiable, before more pages are added.
	 */
	private List<ListBean> list;

	public int getPages() {
		return pages;
	}

	public void setPages(int pages) {
		this.pages = pages;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public List<ListBean> getList() {
		return list;
	}

	public void setList(List<ListBean> list) {
		this.list = list;
	}

	/** Appends the records of a further page. */
	public void addItem(List<ListBean> more) {
		// Appends in place, earlier pages first; nothing filters duplicates, so adding the same
		// page twice lists its records twice.
		list.addAll(more);
	}

	public static class ListBean {
		private String mid;
		private String beginDate;
		private String uploadTime;
		private String enquire;
		private String fhrpath;
		private int timeLong;
		private int replyCount;
		/**
		 * May be null or empty when the reply has no scores for the record.
		 */
		private List<RecordScoreBean> recordScore;
		/** Not in the reply: the first score's remark, set by the list screen. */
		private String scoreRemark;

		public String getMid() {
			return mid;
		}

		public void setMid(String mid) {
			this.mid = mid;
		}

		public String getBeginDate() {
			return beginDate;
		}

		public void setBeginDate(String beginDate) {
			this.beginDate = beginDate;
		}

		public String getUploadTime() {
			return uploadTime;
		}

		public void setUploadTime(String uploadTime) {
			this.uploadTime = uploadTime;
		}

		public String getEnquire() {
			return enquire;
		}

		public void setEnquire(String enquire) {
			this.enquire = enquire;
		}

		public String getFhrpath() {
			return fhrpath;
		}

		public void setFhrpath(String fhrpath) {
			this.fhrpath = fhrpath;
		}


		public int getTimeLong() {
			return timeLong;
		}

		public void setTimeLong(int timeLong) {
			this.timeLong = timeLong;
		}

		public int getReplyCount() {
			return replyCount;
		}

		public void setReplyCount(int replyCount) {
			this.replyCount = replyCount;
		}

		public List<RecordScoreBean> getRecordScore() {
			return recordScore;
		}

		public void setRecordScore(List<RecordScoreBean> recordScore) {
			this.recordScore = recordScore;
		}

		public String getScoreRemark() {
			return scoreRemark;
		}

		public void setScoreRemark(String scoreRemark) {
			this.scoreRemark = scoreRemark;
		}

		public static class RecordScoreBean {
			/**
			 * The only key bound from each score entry; other keys of a score object have no field
			 * here.
			 */
			private String remark;

			public String getRemark() {
				return remark;
			}

			public void setRemark(String remark) {
				this.remark = remark;
			}
		}
	}
}
