/*
 * Replaces detected personal data in text with numbered placeholders and restores it later, either
 * on the whole text or chunk by chunk for streams. maskPII asks PIIUtil to detect the configured
 * types. For each hit, mapOriginalInfoWithMaskStr builds a placeholder such as
 * "<email_address_1>", records it in this instance's placeholder map and adds it to a trie.
 * unmaskPII and unmaskStream read that state, so only the same instance that masked a text can
 * restore it. unmaskStream also carries an unfinished tail in previousData between calls, so
 * chunks must be fed in order.
 */
package com.zoho.platformai.pii;

import com.zlabs.pii.PIIException;
import com.zlabs.pii.PIIType;
import com.zoho.platformai.ai.pii.PIIResponseHandler;
import com.zoho.platformai.common.util.CommonUtil;
import com.zoho.platformai.common.util.TrieNode;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class PIIHandler implements PIIResponseHandler {

	private static final Logger LOGGER = Logger.getLogger(PIIHandler.class.getName());
	/**
	 * These are the default types to detect. A non-null list given to the constructor replaces
	 * them, and null keeps them.
	 */
	private List<String> piiList = Arrays.asList(PIIType.EUDEBITCARD.toString(), PIIType.INTERNATIONALEMAIL.toString(), PIIType.INTERNATIONALIBAN.toString(), PIIType.INTERNATIONALIP.toString(), PIIType.INTERNATIONALPHONENUMBER.toString());
	/**
	 * Static and shared by all instances; it is filled once in the static block and only read
	 * afterwards. Labels missing from it are used verbatim in the placeholder.
	 */
	private static HashMap<String,String> piiMaskStringMap = new HashMap<>(); 
	private HashMap<String,String> maskToOrginalStringMap = new HashMap<>();
	private HashMap<String,Integer> piiMaskedCount = new HashMap<>(); 
	private final TrieNode trieHead = TrieNode.createHead();
	private String previousData;

	static {
		piiMaskStringMap.put(PIIType.INTERNATIONALEMAIL.toString(),"email_address");
		piiMaskStringMap.put(PIIType.INTERNATIONALPHONENUMBER.toString(),"phone_number");
		piiMaskStringMap.put(PIIType.EUDEBITCARD.toString(),"debit_card_number");
		piiMaskStringMap.put(PIIType.INTERNATIONALIP.toString(),"ip_address");
		piiMaskStringMap.put(PIIType.INTERNATIONALIBAN.toString(),"IBAN_number");
		piiMaskStringMap.put(PIIType.PERSONNAME.toString(),"person_name");
		// Can add more details in this map once new PII's are integrated apart from the defined pii's.
	}

	public PIIHandler() {

	}

	public PIIHandler(List<String> piiList)
	{
		if(piiList != null) {
			this.piiList = piiList;
		}
		

	}

	@Override
	public String maskPII(String text)
	{
		try {
			final PIIUtil piiUtil = new PIIUtil(piiList);
			final JSONObject PIIObj = piiUtil.detectPII(text);
			Iterator<String> i = piiList.iterator();
			while(i.hasNext())
			{
				final String piiLabel = i.next();
                // Labels are walked in piiList order. String.replace swaps every copy of the
                // detected text at once, not just the reported position.
                if (PIIObj.has(piiLabel)) {
                    JSONArray occurencesJSONArray = PIIObj.getJSONArray(piiLabel);
                    for (int n = 0; n < occurencesJSONArray.length(); n++) {
                        JSONObject occurenceObj = occurencesJSONArray.getJSONObject(n);
						String replaceText = occurenceObj.getString("text");
						text = text.replace(replaceText,mapOriginalInfoWithMaskStr(piiLabel,replaceText));
						LOGGER.log(Level.SEVERE, "PII label :: {0} found in text from index :: {1} to index :: {2} proceeding to mask the characters.", new String[]{piiLabel, occurenceObj.get("startIndex").toString(), occurenceObj.get("endIndex").toString()});
					}
				}
			}
		}
		catch(PIIException exp) {
			// On a detection failure, the text is returned with whatever replacements were made
			// before the failure.
			LOGGER.log(Level.SEVERE, "Error in PII detect model, exp :: {0}" , new String[]{exp.toString()});
		}
		LOGGER.log(Level.FINE, "Masked string:: {0}" , new String[] {text});
		return text;
	}

	@Override
	public String unmaskPII(String text)
	{
		// Every placeholder this instance has recorded is tried, in hash-map order. A placeholder
		// that is absent from the text leaves it unchanged.
		Iterator<String> i = maskToOrginalStringMap.keySet().iterator();
		while(i.hasNext())
		{
			String maskString = i.next();
			String originalString = maskToOrginalStringMap.get(maskString);
			text = text.replace(maskString,originalString);
		}
		return text;
	}

	@Override
	public String unmaskStream(String chunckStr)
	{
		if(CommonUtil.isValidString(previousData)) {
			chunckStr = previousData + chunckStr;
		}
		// The results index the chunk as it came in, before any mask in it was replaced.
		final String receivedStr = chunckStr;
		// Result positions index receivedStr. A word result is a full placeholder, and a non-word
		// result with end index -1 is a placeholder prefix that reaches the end of the chunk.
		List<TrieNode.Result> results = trieHead.findWords(receivedStr);
		Iterator<TrieNode.Result> i = results.iterator();
		// The tail is cleared before scanning, so a chunk with no partial placeholder drops the
		// held data.
		previousData = "";
		while(i.hasNext())
		{
			TrieNode.Result result = i.next();
			if(result.isWord())
			{
				String maskString = receivedStr.substring(result.getStartIndex(),result.getEndIndex()+1);
				String originalString = maskToOrginalStringMap.get(maskString);
				chunckStr = chunckStr.replace(maskString,originalString);
			}
			else if(!result.isWord() && result.getEndIndex() == -1)
			{
				// partial mask at the end of the chunk; keep it for the next chunk
				previousData = receivedStr.substring(result.getStartIndex());
				// For example, with "<email_address_1>" recorded, the chunk "Mail <email_ad"
				// returns "Mail " and holds "<email_ad". The next chunk, "dress_1> now", is
				// prefixed with that tail and restored to the original value. The loop stops here
				// because the tail is the end of the text.
				chunckStr = chunckStr.substring(0,chunckStr.length()-previousData.length());
				break;
			}
		}
		return chunckStr;
	}

	private String mapOriginalInfoWithMaskStr(String piiLabel,String originalText)
	{
		// Counters are kept per label for this instance, so the first email gets 1 and the next
		// gets 2.
		int count = piiMaskedCount.getOrDefault(piiLabel,0);
		count++;
		String maskedStr;
		if (piiMaskStringMap.containsKey(piiLabel)) {
			maskedStr="<"+piiMaskStringMap.get(piiLabel)+"_"+count+">";
		}
		else {
			maskedStr="<"+piiLabel+"_"+count+">";
		}
		
		// The placeholder goes into the trie so that unmaskStream can recognise it, even when it
		// is split across chunks.
		trieHead.insertWord(maskedStr);
		maskToOrginalStringMap.put(maskedStr,originalText);
		piiMaskedCount.put(piiLabel,count);
		return maskedStr;
	}
}
