package com.zoho.platformai.pii;

import com.zlabs.pii.PIIScorer;

/**
 * Scores used for PII detection
 */
public class PAIPIIScorer implements PIIScorer {

    /**
     * Score for a regex match
     * @return double value
     */
    @Override
    public double getRegexScore(){
        // Fixed weights handed to the PII library. One shared instance is used by every PIIUtil
        // query.
        return 0.5;
    }

    /**
     * Score for a context match
     * @return double value
     */
    @Override
    public double getContextScore(){
        return 0.1;
    }

    /**
     * Score when the checksum is valid
     * @return double value
     */
    @Override
    public double getPosChecksumScore(){
        return 0.4;
    }

    /**
     * Score for a dictionary match
     * @return double value
     */
    @Override
    public double getDictScore(){
        return 0.1;
    }

    /**
     * Threshold score for PII detection
     * @return double value
     */
    @Override
    public double getThresholdScore(){
        return 0.8;
    }
    
    /**
     * Score for email
     * @return double value
     */
    @Override
    public double getMailScorer(){
        // Email and phone get 1.0, the highest value here and 0.2 above the 0.8 threshold.
        return 1.0;
    }
    

    /**
     * Score for phone number
     * @return double value
     */
    @Override
    public double getPhoneScorer(){
        return 1.0;
    }


    /**
     * Score used when no checksum applies
     * @return double value
     */
    @Override
    public double getNoChecksumScore(){
        return 0.35;
    }

    /**
     * Score used when the checksum is invalid; the negative value lowers the total
     * @return double value
     */
    @Override
    public double getNegChecksumScore(){
        // The only negative score in this class.
        return -0.2;
    }
}
