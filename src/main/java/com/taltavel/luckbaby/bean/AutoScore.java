/*
 * A bean tree a JSON reader fills through its setters: AutoScore holds ParamBean, which holds the
 * baseline array and three Part objects, each a count plus a list of Segment subclasses. The three
 * empty subclasses fix the type argument of Part to a concrete class, so the element type of each
 * segments list can be read from the class declaration. A key missing from the reply leaves its
 * object null or its int at 0.
 */
package com.taltavel.luckbaby.bean;

import java.util.List;

/**
 * The score server's getScoreList reply, read with fastjson: the baseline (one value per
 * .fhr record, four per second) and the acceleration, deceleration and contraction segments, as
 * record indexes.
 */
public class AutoScore {

	private ParamBean param;

	public ParamBean getParam() {
		return param;
	}

	public void setParam(ParamBean param) {
		this.param = param;
	}

	public static class ParamBean {
		/**
		 * Index i matches record i, so with four values per second index 240 falls 60 s into the
		 * recording.
		 */
		private int[] baseline;
		private AccBean acc;
		private DecBean dec;
		private UcBean uc;

		public int[] getBaseline() {
			return baseline;
		}

		public void setBaseline(int[] baseline) {
			this.baseline = baseline;
		}

		public AccBean getAcc() {
			return acc;
		}

		public void setAcc(AccBean acc) {
			this.acc = acc;
		}

		public DecBean getDec() {
			return dec;
		}

		public void setDec(DecBean dec) {
			this.dec = dec;
		}

		public UcBean getUc() {
			return uc;
		}

		public void setUc(UcBean uc) {
			this.uc = uc;
		}

		/** A count and its segments. */
		public static class Part<T extends Segment> {
			/**
			 * Nothing here keeps count equal to segments.size(); read each on its own.
			 */
			private int count;
			private List<T> segments;

			public int getCount() {
				return count;
			}

			public void setCount(int count) {
				this.count = count;
			}

			public List<T> getSegments() {
				return segments;
			}

			public void setSegments(List<T> segments) {
				this.segments = segments;
			}
		}

		/**
		 * Binds T for the acceleration list; DecBean and UcBean do the same for theirs.
		 */
		public static class AccBean extends Part<AccBean.SegmentsBean> {
			public static class SegmentsBean extends Segment {
			}
		}

		public static class DecBean extends Part<DecBean.SegmentsBeanX> {
			public static class SegmentsBeanX extends Segment {
			}
		}

		public static class UcBean extends Part<UcBean.SegmentsBeanXX> {
			public static class SegmentsBeanXX extends Segment {
			}
		}

		/** One acceleration, deceleration or contraction: start, end, length and peak. */
		public static class Segment {
			/**
			 * Each stays 0 when its key is absent from the reply, as Java ints default.
			 */
			private int sStart;
			private int sEnd;
			private int sLasting;
			private int sPkPos;
			private int sAbsPk;
			private int sRltPk;

			public int getSStart() {
				return sStart;
			}

			public void setSStart(int sStart) {
				this.sStart = sStart;
			}

			public int getSEnd() {
				return sEnd;
			}

			public void setSEnd(int sEnd) {
				this.sEnd = sEnd;
			}

			public int getSLasting() {
				return sLasting;
			}

			public void setSLasting(int sLasting) {
				this.sLasting = sLasting;
			}

			public int getSPkPos() {
				return sPkPos;
			}

			public void setSPkPos(int sPkPos) {
				this.sPkPos = sPkPos;
			}

			public int getSAbsPk() {
				return sAbsPk;
			}

			public void setSAbsPk(int sAbsPk) {
				this.sAbsPk = sAbsPk;
			}

			public int getSRltPk() {
				return sRltPk;
			}

			public void setSRltPk(int sRltPk) {
				this.sRltPk = sRltPk;
			}
		}
	}
}
