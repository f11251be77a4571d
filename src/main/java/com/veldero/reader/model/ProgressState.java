package com.veldero.reader.model;

public final class ProgressState {
	private String label;
	private int progress = 0;
	private int total = 0;

	public final int getProgress() {
		return this.progress;
	}

	public final void setLabel(String label) {
		this.label = label;
	}

	public final void setProgress(int progress) {
		this.progress = progress;
	}

	public final String getLabel() {
		return this.label;
	}

	public final void setTotal(int total) {
		this.total = total;
	}

	public final int getTotal() {
		return this.total;
	}
}
