// Stand-in for Intertrust Wasabi's ErrorCodeExplanation: the text and the recommendation for an error code.
package com.intertrust.wasabi;

public class ErrorCodeExplanation {

	private final String text;
	private final String recommendationText;

	public ErrorCodeExplanation(String text, String recommendationText) {
		this.text = text;
		this.recommendationText = recommendationText;
	}

	public String getText() {
		return text;
	}

	public String getRecommendationText() {
		return recommendationText;
	}
}
