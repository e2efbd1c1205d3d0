package com.velsafen.ta3alom.logha.alfarancia;

/** The attribute sets that views of this package read. */
final class StyleableResources {
	private StyleableResources() {
	}

	static final class styleable {
		/** Indexes: 0 match flags, 1 height ratio, 2 reference id, 3 width ratio. */
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

		private styleable() {
		}
	}
}
