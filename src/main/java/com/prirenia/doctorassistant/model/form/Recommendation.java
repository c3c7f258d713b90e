/*
 * Pairs a RecommendationAlgorithm with an HTML string; both values are set once in the constructor
 * and are only read afterwards.
 */
package com.prirenia.doctorassistant.model.form;

public class Recommendation
{
    private RecommendationAlgorithm algorithm;
    private String html;

    public Recommendation(RecommendationAlgorithm algorithm, String html)
    {
        this.algorithm = algorithm;
        this.html = html;
    }

    public RecommendationAlgorithm getAlgorithm()
    {
        return algorithm;
    }

    public String getHtml()
    {
        return html;
    }
}
