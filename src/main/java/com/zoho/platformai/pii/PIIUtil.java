/*
 * Wraps the PII detection library. It holds the PIIType values to look for, loads models for them,
 * and runs detection on a text, returning the library's JSON result keyed by type label.
 * PIIHandler builds one of these per maskPII call from label strings and calls detectPII.
 * loadModels points the library at a models directory under the server path and initialises
 * PIIQuery for the held types.
 */
package com.zoho.platformai.pii;

import com.zlabs.pii.PIIException;
import com.zlabs.pii.PIIQuery;
import com.zlabs.pii.PIIType;
import com.zlabs.pii.tools.Tokenizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Class for doing PII related functionalities
 *  
 */
public class PIIUtil {
    private List<PIIType> piiList = Arrays.asList(PIIType.EUDEBITCARD,PIIType.INTERNATIONALEMAIL,PIIType.INTERNATIONALIBAN,PIIType.INTERNATIONALIP,PIIType.INTERNATIONALPHONENUMBER);
    private static final PAIPIIScorer SCORER = new PAIPIIScorer();

    public PIIUtil(){

    }

    /**
     * Each label is upper-cased and matched to an enum name, and unknown labels are logged and
     * skipped. A list of only unknown labels therefore yields an empty type list, not the
     * defaults, while a null list keeps the defaults.
     */
    public PIIUtil(List<String> piiList){
        this();
        if(piiList != null) {
			List<PIIType> piiTypeList = new ArrayList<>();
            for(String type: piiList) {
				try {
					PIIType piiType = PIIType.valueOf(type.toUpperCase());
					piiTypeList.add(piiType);
				}
				catch(Exception ex) {
					LOGGER.log(Level.SEVERE, "Exception occurred : {0}", ex);
				}
            }
			this.piiList = piiTypeList;
        }
    }

    private static final Logger LOGGER = Logger.getLogger(PIIUtil.class.getName());

    public void loadModels(String serverDir) throws PIIException
    {
        System.setProperty("models.dir", serverDir+"/conf/PlatformAI/zpii/nerfinder");
        PIIQuery.init(piiList, false);
    }

    public JSONObject detectPII(String text) throws PIIException
    {
        Tokenizer tokenizer = new Tokenizer(false);
        String tokens[];
        // If tokenize throws, token_search is used as a fallback on the same text, so detection
        // still gets tokens.
        try {
            tokens = tokenizer.tokenize(text);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "exception while tokenise ", e);
            tokens = tokenizer.token_search(text);
        }
        // All instances share one scorer, whose fixed weights combine regex, context, checksum and
        // dictionary matches against its threshold.
        PIIQuery query = new PIIQuery(piiList, text, tokens, false, SCORER);
        JSONObject object;
        try {
            object = query.findPII(false);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception", e);
            // A failure inside findPII is reported as PIIException, which callers handle.
            throw new PIIException(e.toString());
        }
        LOGGER.log(Level.FINE, "Masked string:: {0}" , new String[] {object.toString()});
        return object;
    }
}
