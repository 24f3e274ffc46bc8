/*
 * Loads the policy XML files from the configured policy directory, turns each file into a list of
 * Rule objects, and hands each list to the metadata extractor chosen by the file name. parse()
 * lists the directory and reads each file into nested maps through the inherited XmlParser.
 * convertToRule then walks the policy elements, and parseToRuleObj splits each one into a request
 * filter and a metadata holder. Filters are built recursively: direct elements become long or
 * string field comparisons, and group elements combine their children with the operator named by
 * their condition attribute. Element names are checked against RuleConfKey, so an unknown element
 * name aborts the whole file.
 */
package com.zoho.log360.casb.crps.policy.sessionpolicy.rulematcher;

import com.zoho.log360.casb.crps.config.props.PathProps;
import com.zoho.log360.casb.crps.policy.operators.BOOLEAN_OPERATORS;
import com.zoho.log360.casb.crps.policy.operators.LONG_OPERATORS;
import com.zoho.log360.casb.crps.policy.operators.STRING_OPERATORS;
import com.zoho.log360.casb.crps.policy.sessionpolicy.metadataextractor.DropBoxMetaDataExtractor;
import com.zoho.log360.casb.crps.policy.sessionpolicy.metadataextractor.GsuiteMetaDataExtractor;
import com.zoho.log360.casb.crps.policy.sessionpolicy.metadataextractor.OfficeMetaDataExtractor;
import com.zoho.log360.casb.crps.policy.sessionpolicy.rulefilter.GroupFilteringRule;
import com.zoho.log360.casb.crps.policy.sessionpolicy.rulefilter.LongDirectFilter;
import com.zoho.log360.casb.crps.policy.sessionpolicy.rulefilter.RuleFilter;
import com.zoho.log360.casb.crps.policy.sessionpolicy.rulefilter.RuleFilterOperationType;
import com.zoho.log360.casb.crps.policy.sessionpolicy.rulefilter.StringDirectFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CriteriaXmlParser extends XmlParser {

	public CriteriaXmlParser() {
		// The configured path is treated as a directory, because the parse() override below lists
		// it instead of reading it as one file.
		super(PathProps.props().policyPath());
	}

	/**
	 * The extractor is picked by exact file name, and the list is passed to a static setter on
	 * that extractor class. Any other policy- file is still parsed, but its rules are dropped
	 * here.
	 */
	public void setApplicationRules(String applicationFileName, List<Rule> rules) {
		switch (applicationFileName) {
		case "policy-gsuite.xml":
			GsuiteMetaDataExtractor.setGsuiteRequestMatcherRules(rules);
			break;

		case "policy-O365.xml":
			OfficeMetaDataExtractor.setOfficeRequestMatcherRules(rules);
			break;

		case "policy-dropbox.xml":
			DropBoxMetaDataExtractor.setDropboxRequestMatcherRules(rules);
			break;

		default:
			break;
		}
	}
	
	/**
	 * An empty list gives null. A single filter is returned itself and the operator is ignored.
	 * Two or more filters are wrapped in one GroupFilteringRule; for example, three filters with
	 * OR become one OR group of three.
	 */
	private RuleFilter getGroupFilter(List<RuleFilter> filters, BOOLEAN_OPERATORS operator) {
		RuleFilter filter = null;
		if (!filters.isEmpty()) { 
			filter = filters.get(0);
			if(filters.size() > 1) {
				filter = new GroupFilteringRule(filters.toArray(new RuleFilter[0]), operator);
			}
		}
		return filter;
	}
	
	/**
	 * Builds one filter per group element and recurses through nested groups, so a group inside a
	 * group yields a nested GroupFilteringRule. A group with no direct or group children adds null
	 * to the result.
	 */
	private List<RuleFilter> getGroupFilter(List<EnumMap<XMLParserKey, Object>> groupList) throws Exception {
		List<RuleFilter> groupFilters = new ArrayList();
		for (EnumMap<XMLParserKey, Object> groupMap : groupList) {
			
			List<RuleFilter> filterList = new ArrayList<RuleFilter>();
			
			Map<String, String> attributeMap = (Map) groupMap.get(XMLParserKey.ATTRIBUTES);

			String conditionStr = attributeMap.get(RuleConfKey.CONDITION.key());
			// The condition attribute picks the operator that joins this group's children.
			BOOLEAN_OPERATORS groupOperator = BOOLEAN_OPERATORS.fromOperatorId(conditionStr);
			
			Map<String, List<EnumMap<XMLParserKey, Object>>> subNodes = (HashMap) groupMap.get(XMLParserKey.SUB_NODE);

			Set<String> keySet = subNodes.keySet();

			// Each child name is looked up in RuleConfKey, so an unknown name throws; known names
			// other than direct and group are skipped. Keys come in HashMap order rather than
			// document order, so direct and group children may be combined in either order.
			for (String key : keySet) {
				
				switch (RuleConfKey.getKey(key)) {
				
				case DIRECT:
					List<RuleFilter> dFilters = getDirectFilter(subNodes.get(key));
					filterList.addAll(dFilters);

					break;
					
				case GROUP:
					List<RuleFilter> gFilters = getGroupFilter(subNodes.get(key));
					filterList.addAll(gFilters);

					break;
				}
			}
			
			groupFilters.add(getGroupFilter(filterList, groupOperator));
		}
		return groupFilters;
	}
	
	/**
	 * Turns each direct element into one field comparison, read from its operation_type,
	 * fieldname, operation and fieldvalue attributes. The result keeps the document order of the
	 * direct elements.
	 */
	private List<RuleFilter> getDirectFilter(List<EnumMap<XMLParserKey, Object>> directList) throws Exception {
		
		List<RuleFilter> directFilters = new ArrayList();
		
		for (EnumMap<XMLParserKey, Object> directMap : directList) {
			
			
			//filter parsing
			Map<String, String> attributeMap = (Map) directMap.get(XMLParserKey.ATTRIBUTES);

			String operationType = attributeMap.get(RuleConfKey.OPERATION_TYPE.key());
			String fieldName = attributeMap.get(RuleConfKey.FIELDNAME.key());
			String operation = attributeMap.get(RuleConfKey.OPERATION.key());
			String fieldValue = attributeMap.get(RuleConfKey.FIELDVALUE.key());

			RuleFilter filter = null;
			// operation_type chooses between a long and a string comparison, and each one parses
			// its operator id with the matching operator enum.
			switch (RuleFilterOperationType.getKey(operationType)) {

			case LONG:
				filter = new LongDirectFilter(fieldName, LONG_OPERATORS.fromOperatorId(operation),
						fieldValue);
				break;

			case STRING:
				filter = new StringDirectFilter(fieldName, STRING_OPERATORS.fromOperatorId(operation),
						fieldValue);
				break;
			}

			directFilters.add(filter);
		}
		
		return directFilters;
	}
	
	/**
	 * Builds a holder for every holder element but returns only the first one. An empty list makes
	 * get(0) throw IndexOutOfBoundsException.
	 */
	private MetadataHolder getHolderDetails(List<EnumMap<XMLParserKey, Object>> directList) throws Exception {
	
		List<MetadataHolder> metadataHolders = new ArrayList<>();
		for (EnumMap<XMLParserKey, Object> directMap : directList) {
			MetadataHolder metadataHolder = null;
			//holder parsing
			Map<String, String> attributeMap = (Map) directMap.get(XMLParserKey.ATTRIBUTES);

			// Boolean.parseBoolean returns false for a missing attribute, so both payload flags
			// default to false.
			Boolean fileSizeFromPayload = Boolean.parseBoolean(attributeMap.get(RuleConfKey.FILESIZE_FROM_PAYLOAD.key()));
			Boolean fileNameFromPayload = Boolean.parseBoolean(attributeMap.get(RuleConfKey.FILENAME_FROM_PAYLOAD.key()));

			String filename_holder = attributeMap.get(RuleConfKey.FILENAME_HOLDER.key());
			String filesize_holder = attributeMap.get(RuleConfKey.FILESIZE_HOLDER.key());

			metadataHolder = new MetadataHolder(fileNameFromPayload, fileSizeFromPayload, filename_holder, filesize_holder);
		
			metadataHolders.add(metadataHolder);
		}
		
		return metadataHolders.get(0);
	}

	/*
	 * Convert parsing Criteria xml to filter
	 */
	private RuleFilter parserFilter(Map<String, List<EnumMap<XMLParserKey, Object>>> filteMap) throws Exception {
		// Filters are built for every direct and group child. A single filter is returned as is and
		// two or more are joined with AND.
		Set<String> keySet = filteMap.keySet();
		List<RuleFilter> filterList = new ArrayList<RuleFilter>();
		for (String key : keySet) {
			switch (RuleConfKey.getKey(key)) {
			case DIRECT:
				List<RuleFilter> dFilters = getDirectFilter(filteMap.get(key));
				filterList.addAll(dFilters);

				break;
				
			case GROUP:
				List<RuleFilter> gFilters = getGroupFilter(filteMap.get(key));
				filterList.addAll(gFilters);

				break;
			}
		}

		RuleFilter finalFilter = null;
		// With no direct or group children, the rule gets a null request filter.
		if (!filterList.isEmpty()) {
			finalFilter = getGroupFilter(filterList, BOOLEAN_OPERATORS.AND);
		}
		return finalFilter;
	}

	/*
	 * Convert parsing Criteria xml to metadata holder
	 */
	private MetadataHolder parseHolder(Map<String, List<EnumMap<XMLParserKey, Object>>> filteMap) throws Exception {
		// Only the holder child is read here; if there is none, null is returned and the rule has
		// no holder.
		Set<String> keySet = filteMap.keySet();
		MetadataHolder metadataHolder = null;
		for (String key : keySet) {
			switch (RuleConfKey.getKey(key)) {
			case HOLDER:
				metadataHolder = getHolderDetails(filteMap.get(key));
				
				break;
			}
		}

		return metadataHolder;
	}
	
	/**
	 * Reads one policy element. Its name attribute becomes the rule name, and its request_filter
	 * and metadata_holder children supply the filter and the holder.
	 */
	private Rule parseToRuleObj(EnumMap<XMLParserKey, Object> ruleMap) throws Exception {
		Map<String, String> attributeMap = (Map) ruleMap.get(XMLParserKey.ATTRIBUTES);

		String ruleName = attributeMap.get(RuleConfKey.NAME.key());
		RuleFilter requestFilter = null;
		MetadataHolder holder = null;

		Map<String, List<EnumMap<XMLParserKey, Object>>> subNodes = (HashMap) ruleMap.get(XMLParserKey.SUB_NODE);

		Set<String> keySet = subNodes.keySet();

		for (String key : keySet) {
			// Only the first element of each name is used, so a second request_filter in the same
			// policy is ignored. The parsers below walk that element's own children.
			EnumMap<XMLParserKey, Object> enumMap = (subNodes.get(key)).get(0);
			Object subNodeObj = enumMap.get(XMLParserKey.SUB_NODE);
			Map<String, List<EnumMap<XMLParserKey, Object>>> subNodeMap = (Map) subNodeObj;

			switch (RuleConfKey.getKey(key)) {
			case REQUEST_FILTER:
				requestFilter = parserFilter(subNodeMap);
				break;
				
			case METADATA_HOLDER:
				holder = parseHolder(subNodeMap);
				break;
			}
		}

		Rule rule = new Rule();
		rule.setRuleName(ruleName);
		rule.setRequestFilter(requestFilter);
		rule.setMetadataHolder(holder);

		return rule;
	}
	
	/**
	 * Rules come from the root's policy children in document order, and a file with none of them
	 * yields an empty list.
	 */
	private List<Rule> convertToRule(Map<String, List<EnumMap<XMLParserKey, Object>>> map) throws Exception {
		
		List<Rule> rules = new ArrayList<Rule>();
		if(map.containsKey(RuleConfKey.POLICY.key())) {
			List<EnumMap<XMLParserKey, Object>> ruleList = map.get(RuleConfKey.POLICY.key());
			for (EnumMap<XMLParserKey, Object> ruleMap : ruleList) {
				Rule rule = parseToRuleObj(ruleMap);
				rules.add(rule);
			}
		}
		
		return rules;
	}
	
	@Override
	public XmlParser parse() {

		// This override reads a directory instead of one file. listFiles returns null when the
		// path is not a readable directory, and the loop condition turns that case into no work.
		File dirs = new File(getPath());
		File[] files = dirs.listFiles();
		
		for (int i = 0; files != null && i < files.length; i++) {
			File file = files[i];

			// Only regular files whose names start with policy- are read, in the unspecified order
			// that listFiles returns.
			if (file.isFile() && file.getName().startsWith("policy-")) {
				try {
					// A file that fails to parse yields a null map, so convertToRule throws. That
					// exception, like any other here, is printed and the loop moves on, so that
					// extractor's rules stay unchanged.
					Map<String, List<EnumMap<XMLParserKey, Object>>> map = parse(file.getCanonicalPath());
					List<Rule> rules = convertToRule(map);
					setApplicationRules(file.getName(), rules);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}

		// This override never sets xmlMap, so the inherited text getters return null afterwards.
		return this;
	}

}
