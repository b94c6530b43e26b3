/*
 * Bundles one search condition with its result under a timestamp, and is Serializable so it can be
 * passed or saved whole. The timestamp is fixed at construction and is the only value equals
 * compares.
 */
package com.almevex.plugin.apps.BloccoGourmet.entity;

import java.io.Serializable;

public class ActionContext implements Serializable {
	
	private static final long serialVersionUID = -4466832453536630953L;
	
	private long timestamp = 0;
	
	private GourmetSearchCondition condition;
	
	private GourmetSearchResult result;
	
	public ActionContext (long timestamp) {
		this.timestamp = timestamp;
	}
	
	public GourmetSearchCondition getCondition() {
		return condition;
	}

	public void setCondition(GourmetSearchCondition condition) {
		this.condition = condition;
	}

	public GourmetSearchResult getResult() {
		return result;
	}

	public void setResult(GourmetSearchResult result) {
		this.result = result;
	}

	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * Takes ActionContext rather than Object, so it is chosen only when the argument's static type
	 * is ActionContext; calls through Object, as collections make, use Object.equals.
	 */
	public boolean equals (ActionContext c) {
		
		return (c != null && this.getTimestamp() == c.getTimestamp());
		
	}
	
}
