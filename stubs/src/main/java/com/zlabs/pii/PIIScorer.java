/*
 * Stand-in for the PII detection library com.zlabs.pii, which no registry serves: the weights a
 * caller gives the detection (see PIIQuery for how they add up).
 */
package com.zlabs.pii;

public interface PIIScorer {

    double getRegexScore();

    double getContextScore();

    double getPosChecksumScore();

    double getDictScore();

    double getThresholdScore();

    double getMailScorer();

    double getPhoneScorer();

    double getNoChecksumScore();

    double getNegChecksumScore();
}
