/*
 * Shared vocabulary for the platform AI code: an interface of string and number constants plus
 * nested enums that convert between names, integer IDs and display labels. Most enums follow one
 * scheme: a static lookup upper-cases a name and returns the matching constant's ordinal, another
 * indexes values() to turn an ordinal back into the name, and unknown or out-of-range input falls
 * back to NA. Because the IDs are ordinals, each enum's declaration order is its ID table, and the
 * two lookups only agree while that order stays fixed. Several string constants equal lowercased
 * enum names, so they can be passed straight to those lookups.
 */
package com.zoho.platformai.ai.constants;

/**
 * Interface fields are implicitly public static final, so each constant is a compile-time value
 * readable as PlatformAIConstants.NAME, or unqualified from an implementing class; the nested
 * enums are likewise implicitly public and static.
 */
public interface PlatformAIConstants
{
	/**
	 * The vendor strings here and further down (azure_oai, google_ai, deepseek, ollama and so on)
	 * are the lowercased names of AIVendor constants, so AIVendor.getAIVendor(ANTHROPIC) resolves
	 * to ordinal 2; GOOGLE_PALM and ZIA_CRM have no matching AIVendor constant and resolve to NA.
	 */
	String OPENAI = "openai";
	String AZURE_OAI = "azure_oai";
	String ANTHROPIC = "anthropic";
	String GOOGLE_PALM = "google_palm";
	String GOOGLE_AI = "google_ai";
	String COHERE = "cohere";
	String GOOGLE_VERTEX = "google_vertex";
	String ZIA = "zia";
	String ZIA_CRM = "zia_crm";
	String ZOHO_ANALYTICS = "zoho_analytics";
	String IAM = "iam";
	String PURPOSE = "purpose";
	String PLATFORMAIDOMAINSPACE = "PlatformAIDomainSpace";
	String ZOHO_KEY_TYPE = "zoho_key";
	String TEXT = "text";
	String ENDPOINT = "endpoint";
	String AI_VENDOR = "ai_vendor";
	String MODEL_ID = "model_id";
	String MODEL = "model";
	String TEMPERATURE = "temperature";
	String TOP_P = "top_p";
	String TOP_K = "top_k";
	String MAX_TOKENS = "max_tokens";
	String VARIATIONS = "variations";
	/**
	 * Spelled with a z; ORGANISATION_ID further down holds the different string organisation_id,
	 * so the two keys are not interchangeable.
	 */
	String ORGANIZATION_ID = "organization_id";
	String ACCESS_TOKEN = "access_token";
	String SERVICE_ORG_TYPE = "service_org_type";
	int USER_ORG_TYPE_INT = -2;
	String CREATED_TIME = "created_time";
	String UPDATED_TIME = "updated_time";
	String SERVICE_ORG_ID = "service_org_id";
	String CONTENT = "content";
	String ROLE = "role";
	String CONTEXT = "context";
	String ROUTE = "route";
	String INTEGRATED_SERVICE = "integrated_service";
	String CREDITS = "credits";
	String USAGE = "usage";
	String CATEGORY = "category";
	String NAME = "name";
	String START_TIME = "start_time";
	String MESSAGE = "message";
	String MESSAGES = "messages";
	String PROPERTIES = "properties";
	String FUNCTION = "function";
	String SERVICE = "service";
	String TOKEN = "token";
	String ID = "id";
	String ZUID = "zuid";
	String API_KEY = "api_key";
	String IS_BYOK = "is_byok";
	String STATUS = "status";
	String SUCCESS = "success";
	String EXPIRE_TIME = "expire_time";
	String SERVICE_NAME = "service_name";
	String DAY = "day";
	String INPUT_TOKENS = "input_tokens";
	String OUTPUT_TOKENS = "output_tokens";
	String TOTAL_TOKENS = "total_tokens";
	String CACHED_TOKENS = "cached_tokens";
	String INPUT_IMAGE_TOKENS = "input_image_tokens";
	String OUTPUT_IMAGE_TOKENS = "output_image_tokens";
	String INPUT_AUDIO_TOKENS = "input_audio_tokens";
	String AI_STATS = "ai_stats";
    String USER = "user";
    String VALUE = "value";
    String REQUESTED_TIME = "requested_time";
	
    String BASE_MODEL = "base_model";
	
    String PARAMETERS = "parameters";

	
	String TOKEN_ID  = "token_id";
	String RESPONSE = "response";
	
	String RESULTS = "results";
    String STREAM_CHUNK = "stream.chunk";
    String LC = "_lc";
	
    String TYPE = "type";
    String OBJECT = "object";

	
	String STREAM = "stream";
	String DATA = "data";
	String METADATA = "metadata";
    String GENERATE = "generate";
    String EVENT = "event";
	String INDEX = "index";
	
	String BASE_URL = "base_url";
	String CONNECTION_TIMEOUT = "connection_timeout";
	String READ_TIMEOUT = "read_timeout";
	String EXTRA_PARAMS = "extra_params";
	String ALTERNATE_URLS = "alternate_urls";
	String MAX_CONNECTIONS = "max_connections";
	String URL_WEIGHTS = "url_weights";
	String API = "api";
	String APIS = "apis";
	String ENDPOINTS = "endpoints";
	String MODELS = "models";
    String DATA_FORMAT = "data_format";
	String ANY = "any";
    String SYSTEM_FINGERPRINT = "system_fingerprint";
	String TOOL = "tool";
	String IS_VALID = "is_valid";
	String DEEPSEEK = "deepseek";
	String PARTS = "parts";
    String SILICONFLOW = "siliconflow";
	String OLLAMA = "ollama";
	String RANKER = "ranker";
	String SCORE_THRESHOLD = "score_threshold";
	String MAX_NUM_RESULTS = "max_num_results";
	String RANKING_OPTIONS = "ranking_options";
	String FILE_SEARCH = "file_search";
	String HAS_MORE = "has_more";
	String INPUT_TEXT = "input_text";
    String OUTPUT_TEXT = "output_text";
	String RELEVANCE_CHECK = "relevance_check";
    String PORTAL_ID = "portal_id";
    String SECRET_KEY = "secret_key";
    String SPACE_ID = "space_id";
    String UPDATED_ZUID = "updated_zuid";
	String USER_ID = "user_id";
	String OWNER_ID = "owner_id";
	String IS_REVISED_PROMPT = "is_revised_prompt";
	/**
	 * IS_FINETUNED further down holds is_finetuned without the underscore, so it and this key are
	 * distinct strings.
	 */
	String IS_FINE_TUNED = "is_fine_tuned";
	String PLATFORM_AI_ACTIVITY_TOKEN_DELETE = "Token delete";
	String IS_TALOS_ENABLED = "is_talos_enabled";
	String PLATFORM_AI_ACTIVITY_USER_DELETE = "User delete";
	String DISPLAY_NAME = "display_name";
	String SEARCH_CONFIG = "search_config";
	String SEARCH_THRESHOLD = "search_threshold";
	String MODEL_NAME = "model_name";
	String MODEL_TYPE = "model_type";
	String ORGANISATION_ID = "organisation_id";
	String AI_CONFIGURATIONS = "ai_configurations";
	/**
	 * Distinct from EXPIRE_TIME (expire_time); a lookup with one will not find a value stored
	 * under the other.
	 */
	String EXPIRY_TIME = "expiry_time";
	String SUMMARY_LENGTH = "summary_length";
	String KEYWORDS_LIMIT = "keywords_limit";
	String ERROR = "error";
	String JSON_SCHEMA = "json_schema";
	/**
	 * Holds the same string as STATUS, so either name produces the same key. The two values that
	 * follow are boxed Integer objects 1 and 2, so comparisons should use equals or unboxing,
	 * because == between two Integer objects compares references.
	 */
	String TOKEN_STATUS = "status";
	 Integer TOKEN_STATUS_ACTIVE = 1;
	 Integer TOKEN_STATUS_INACTIVE = 2;
	/**
	 * Uses camelCase isInternal, unlike the snake_case INTERNAL and IS_INTERNAL_IAM_OAUTH keys, so
	 * it matches only that exact spelling.
	 */
	String IS_INTERNAL = "isInternal";
	String CONTENTS = "contents";
	String DOCUMENTS = "documents";
    String RANDOM = "random";
    String CKL_FINETUNE = "ckl_finetune";
    String AIVENDOR_LOGIC="aivendor-logic";
    String COMMONKEY_LOGIC="commonkey-logic";
    String FINETUNE_TOKEN="finetune-token";
    String MAX_LIMIT="max_limit";
	String DEFAULT_LIMIT="default_limit";
	 
	String METAINFO = "metainfo";
	String START_DATE = "start_date";
	 String FINE_TUNE_TOKEN_ID = "fine_tune_token_id";
     String STEPS = "steps";
    String TRAIN_LOSS = "train_loss";
    String VALID_LOSS = "valid_loss";
    String TRAIN_MEAN_TOKEN_ACCURACY = "train_mean_token_accuracy";
    String VALID_MEAN_TOKEN_ACCURACY = "valid_mean_token_accuracy";
	/**
	 * Same string as PLATFORMAI on the next line, so equals between the two is true and either
	 * constant can be used.
	 */
	String PAI_PLAYGROUND_SPACE = "PlatformAI";
	String PLATFORMAI = "PlatformAI";
    String SERVICES = "services";
	String SOURCE_LANGUAGE = "source_language";
	String TARGET_LANGUAGE = "target_language";
	String SYSTEM = "system";
	String OPENAI_INTERNAL = "openai-internal";
	String BASE_MODEL_ID = "base_model_id";
	String FINE_TUNE_MODEL = "fine_tune_model";
	String FINE_TUNE_MODEL_ID = "fine_tune_model_id";
	String TRAINING_FILE_ID = "training_file_id";
	String VALIDATION_FILE_ID = "validation_file_id";
	String RESULT_FILE_ID = "result_file_id";
	String FILE_ID = "file_id";
	String FILE_IDS = "file_ids";
	String SEARCHABLE_DOCUMENTS = "searchable_documents";
	String EPOCH = "epoch";
    String ORGANIZATION_NAME = "organization_name";
	String TOKENS = "tokens";
	String REPLY_FORMAT = "reply_format";
	String FILTER_MAIL_DATA = "filter_mail_data";
	String FILTER_MAP = "filter_map";
    String IS_OTHER_PORTAL = "is_other_portal";
    String OTHER_PORTAL = "other_portal";
	String SIZE = "size";
	String IMAGE = "image";
	String IMAGES = "images";
	String MASK = "mask";
	String MIME_TYPE = "mime_type";
	String IMAGE_FORMAT = "image_format";
	/**
	 * Unlike almost every other key, the value is upper-case IMAGE_URL, so a case-sensitive match
	 * against image_url fails.
	 */
	String IMAGE_URL = "IMAGE_URL";
	String QUALITY = "quality";
	String STYLE = "style";
	String INTERNAL = "internal";
    String FILTERS = "filters";
	String GROUP_BY = "group_by";
	String METRICS = "metrics";
	String SORT = "sort";
	String END_TIME = "end_time";
	String END_DATE = "end_date";
	String IS_SUMMARY = "is_summary";
	String IS_FINETUNED = "is_finetuned";
	String STATS = "stats";
	String PAI_PROPERTIES = "pai_properties";
	String PAI_PRICING = "pai_pricing";
	String ASSISTANT = "assistant";
	String TOOLS = "tools";
	String EMBEDDINGS = "embeddings";
	String KEY = "key";
	/**
	 * The constant name is spelled as it stands, but the value is the exact string
	 * text-davinci-003.
	 */
	String TEXT_DAVANCI_003 = "text-davinci-003";
	String GPT_INSTRUCT = "gpt-3.5-turbo-instruct";
	String OFFSET = "offset";
	String LIMIT = "limit";
	String PAGING = "paging";
	String HAS_NEXT = "has_next";
	String CHUNKING_STRATEGY = "chunking_strategy";
	String STATIC = "static";
	String MAX_CHUNK_SIZE_TOKENS = "max_chunk_size_tokens";
	String CHUNK_OVERLAP_TOKENS = "chunk_overlap_tokens";
	String SCORE = "score";
	String HAS_MATCH = "hasMatch";
	String HAS_REGEX = "hasPassRegex";
	String HAS_CHECKSUM = "hasPassChecksum";
	String HAS_CONTEXT = "hasPassContext";
    String CONVERSATIONS = "conversations";
	String HAS_DICT = "hasPassDictionary";
	/**
	 * TOTAL_REQUESTS further down holds the plural total_requests; the two are separate keys.
	 */
	String TOTAL_REQUEST = "total_request";
	String DIMENSIONS = "dimensions";
    String TRUNCATE = "truncate";
    String TASK_TYPE = "task_type";
    String CREATED_SERVICE = "created_service";
    String ZUID_PORTAL = "zuid_portal";
    String PAI_CSRF_NAME = "paicsrfparam";
	String PAI_CSRF_COOKIE = "paicsr";
	String IS_PIDEV = "isPIDev";
	String IS_PIADMIN = "isPIAdmin";
    String IS_PAI_SERVICE_ADMIN = "isPAIServiceAdmin";
	String LABEL = "label";
    String GENERATE_FORMAT = "generate_format";
    String CONSTRAINTS = "constraints";
    String TLDS = "tlds";
    String APP = "app";
    String ACTION = "action";
    String ATTRIBUTES = "attributes";
    String NORMALIZE_EMBEDDINGS = "normalize_embeddings";
	String SENTIMENTS = "sentiments";
	String TONE = "tone";
	String VALUES = "values";
	String KEYWORDS = "keywords";
	String RULE = "rule";
	String IS_PUSHED = "isPushed";
    String TOTAL_REQUESTS = "total_requests";
    String INPUT_CREDITS = "input_credits";
    String OUTPUT_CREDITS = "output_credits";
    String TOTAL_CREDITS = "total_credits";
    String INPUT_PRICE = "input_price";
    String OUTPUT_PRICE = "output_price";
	String IS_TEMPLATE_STATS_DELETE = "is_template_stats_delete";
	String ZANALYTICS_ROWS_THRESHOLD = "zanalytics_rows_threshold";
	String COUNT = "count";
	String OUTPUT_FORMAT = "output_format";
	String INPUT_FORMAT = "input_format";
	String BACKGROUND = "background";
	String OUTPUT_COMPRESSION = "output_compression";
	String MODERATION = "moderation";
	String EXAMPLES = "examples";
	String INPUT = "input";
	String OUTPUT = "output";
	String USECASES = "usecases";
	String REQUIRED = "required";
	String NOT_REQUIRED = "not_required";
	String CURRENT_SCHEMA = "current_schema";
	String DATATYPES = "datatypes";
	String TABLE_NAME = "table_name";
	String COLUMNS = "columns";
	String CSV = "csv";
	String LANGUAGE = "language";
	String THREAD_POOL = "thread_pool";
	String VENDOR_CONFIG_ID = "vendor_config_id";
	String VENDOR_EXTRA_PARAMS = "vendor_extra_params";
	String API_ID = "api_id";
	String API_EXTRA_PARAMS = "api_extra_params";
	String LOCATION = "location";
	String PROJECT_ID = "project_id";
    String VENDOR_ID = "vendor_id";
	String API_TYPE = "api_type";
    String CHANNELS = "channels";
    String CAMPAIGN_OBJECTIVE = "campaign_objective";
    String CAMPAIGN_TYPES = "campaign_types";
    String CAMPAIGN_DESCRIPTION = "campaign_description";
	String GENDER = "gender";
	String TARGET_MARKET = "target_market";
	String CUSTOM = "custom";
	String CUSTOM_PROMPT = "custom_prompt";
	String AGE = "age";
	String OBJECTIVE = "objective";
	String DURATION = "duration";
	String AUDIENCE = "audience";
	String AUDIENCE_TYPE = "audience_type";
	/**
	 * Camel-case toolCalls; TOOL_CALLS on the next line is the snake_case tool_calls, and the two
	 * strings do not match each other.
	 */
	String TOOLCALLS = "toolCalls";
	String TOOL_CALLS = "tool_calls";
	String ARGUMENTS = "arguments";
	String PAI = "pai";
	String LENGTH = "length";
	String CREATED_BY = "created_by";
	String ZOHO = "zoho";
	String ASSISTANT_ID = "assistant_id";
	String CONVERSATION_ID = "conversation_id";
	String ASSISTANTS = "assistants";
	String DESCRIPTION = "description";
	String FILES = "files";
	String FILE = "file";
	String URL = "url";
	String FORM_NAME = "form_name";
	String FIELD_TYPES = "field_types";
	String BASE64 = "base64";
	String NUMBER_OF_WORDS = "number_of_words";
	String RESUME_CONSTRAINTS = "resume_constraints";
	String LABELS = "labels";
	String PAI_API_TYPE = "pai_api_type";
	String OLD_TASK_TYPE = "oldTaskType";
	String IS_HTML = "is_html";
	String IS_INTERNAL_IAM_OAUTH = "is_internal_iam_oauth";
	String INTERNAL_PORTAL_RESUB_THRESHOLD = "internal_portal_resub_threshold";
	String CRM_TENANT = "crm_tenant";
	String COLLECTION = "collection";
	String TENANT = "tenant";
    String CRM_COLLECTION = "crm_collection";
	String RESPONSE_FORMAT = "response_format";
	String TIMESTAMP_GRANULARITY = "timestamp_granularity";
	String WORDS = "words";
	String WORD = "word";
	String SEGMENTS = "segments";
	String PROMPT = "prompt";
	String CUSTOM_DICTIONARY = "custom_dictionary";
	String TRANSCRIPT = "transcript";
	String SEGMENT = "segment";
	String JSON = "json";
	String URL_LOAD_BALANCER = "url_load_balancer";
    String MC = "_mc";
	String WB = "_wb";
    String REDIS_POOL_NAME = "PLATFORMAI_REDIS";
    int REDISKEY_EXPIRE_TIME = 86400;
	String WL_EMAIL_REGEX_COUNT = "wl_email_regex_count";
	String WL_EMAIL_REGEX = "wl_email_regex";
	String SCHEMA_TYPE = "schema_type";
	String DDL = "ddl";
	String DATE_FORMATTING = "date_formatting";
	String TIMEZONE = "timezone";
    String TOOL_CHOICE = "tool_choice";
    String TOOL_RESULTS = "tool_results";
	String AUTO = "auto";
	String NONE = "none";
	String NAMES = "names";
    String IS_SUCCESS = "is_success";
    String STOP_SEQUENCES = "stop_sequences";
    String SEED = "seed";
    String FINISH_REASON = "finish_reason";
    String UPLOADED_FILES = "uploaded_files";
    String MODULE_SCHEMA = "module_schema";
    String QUERY = "query";
    String IS_FINAL_CHUNK = "is_final_chunk";
    String OPTIONAL_FIELDS = "optional_fields";
	String STRICT = "strict";
	String MODULE_NAME = "module_name";
	String SECTION_NAME = "section_name";
    String EMAIL_TYPE = "email_type";
    String SUBJECT = "subject";
    String SOURCE = "source";
    String INVOICE_NUMBER = "invoice_number";
    String AMOUNT_DUE = "amount_due";
    String DUE_DATE = "due_date";
    String REASON = "reason";
    String ORGANIZATION = "organization";
    String PURCHASE_HISTORY = "purchase_history";
    String PAST_NO_OF_DAYS = "past_no_of_days";
    String FORECAST_NO_OF_DAYS = "forecast_no_of_days";
	String X_ZOHO_APP = "X-ZOHO-App";
	String AUDIO = "audio";
	String FREQUENCY_PENALTY = "frequency_penalty";
	String LOGIT_BIAS = "logit_bias";
	String LOGPROBS = "logprobs";
	String MAX_COMPLETION_TOKENS = "max_completion_tokens";
	String MODALITIES = "modalities";
	String N = "n";
	String PARALLEL_TOOL_CALLS = "parallel_tool_calls";
	String PREDICTION = "prediction";
    String PRESENCE_PENALTY = "presence_penalty";
	String REASONING_EFFORT = "reasoning_effort";
	String SERVICE_TIER = "service_tier";
	String STORE = "store";
	String STREAM_OPTIONS = "stream_options";
	String TOP_LOGPROBS = "top_logprobs";
	String WEB_SEARCH_OPTIONS = "web_search_options";
	String ENABLE_THINKING = "enable_thinking";
	String CHAT_TEMPLATE_KWARGS = "chat_template_kwargs";
	String STOP = "stop";
	String CHOICES= "choices";
	String PROMPT_TOKENS= "prompt_tokens";
	String COMPLETION_TOKENS= "completion_tokens";
	String INCLUDE_USAGE= "include_usage";
	String DELTA= "delta";
	/**
	 * The value starts with a space before [DONE], so an exact comparison only succeeds on text
	 * that keeps that leading space.
	 */
	String STREAM_DONE = " [DONE]";
	

/**
 * IDs are ordinals: NA 0, ZOHO_WRITER 1, ZOHO_SHEET 2, ZOHO_SHOW 3, ZIA_AGENT_STUDIO 4, ZOHO_GC 5,
 * APPSTUDIO 6. Inserting or reordering constants changes which name each existing ID resolves to,
 * so new services belong at the end.
 */
enum IntegratedServiceID {
	NA("None"),
	ZOHO_WRITER("Zoho Writer"),
	ZOHO_SHEET("Zoho Sheet"),
	ZOHO_SHOW("Zoho Show"),
	ZIA_AGENT_STUDIO("Zia Agent Studio"),
	ZOHO_GC("Zoho GC"),
    APPSTUDIO("AppStudio");

    /**
     * Display text, reachable only through getIntegratedServiceIDLabel, since this enum has no
     * instance getter.
     */
    private String label;


	IntegratedServiceID(String label) {
		this.label = label;
	}


    /**
     * Upper-cases the input and matches it against constant names, e.g. zoho_sheet becomes
     * ZOHO_SHEET and returns 2. The display text Zoho Sheet contains a space, matches no name and
     * returns 0 for NA; a null argument throws NullPointerException from toUpperCase, which is not
     * caught.
     */
    public static int getIntegratedServiceId(String integratedService){
		try {
			return IntegratedServiceID.valueOf(integratedService.toUpperCase()).ordinal();
		} catch (IllegalArgumentException e) {
			return IntegratedServiceID.NA.ordinal();
		}
	}

    /**
     * Returns the constant name, not the label: 6 gives APPSTUDIO, while 7 or -1 fail the range
     * check and give NA.
     */
    public static String getIntegratedService(int integratedServiceId){
		if (integratedServiceId < 0 || integratedServiceId >= IntegratedServiceID.values().length){
			return IntegratedServiceID.NA.toString();
		}
		return IntegratedServiceID.values()[integratedServiceId].toString();
	}

	/**
	 * Same bounds check as getIntegratedService but returns the display text, e.g. 4 gives Zia
	 * Agent Studio and any out-of-range id gives None.
	 */
	public static String getIntegratedServiceIDLabel(int id) {
        if (id >= 0 && id < IntegratedServiceID.values().length) {
            return IntegratedServiceID.values()[id].label;
        }
        return IntegratedServiceID.NA.label;
    }

}

	/**
	 * Ordinals are the vendor IDs: NA 0, OPENAI 1, ANTHROPIC 2, COHERE 3, GOOGLE_AI 4,
	 * GOOGLE_VERTEX 5, ZIA 6, AZURE_OAI 7, DEEPSEEK 8, SILICONFLOW 9, OLLAMA 10. New vendors must
	 * be appended to keep existing IDs stable.
	 */
	enum  AIVendor {
	    NA("Na"), OPENAI("OpenAI"), ANTHROPIC("Anthropic"), COHERE("Cohere"), GOOGLE_AI("Google AI"), GOOGLE_VERTEX("Google Vertex"), ZIA("Zia"), AZURE_OAI("Azure"),
        DEEPSEEK("DeepSeek"), SILICONFLOW("SiliconFlow"), OLLAMA("ollama");
	    private String label;
	    AIVendor(String label) {
            this.label = label;
        }

        /**
         * Name to ID: azure_oai becomes AZURE_OAI and returns 7, while google_palm matches no
         * constant and returns 0. Null throws NullPointerException here, unlike
         * getAIVendorObj(String).
         */
        public static int getAIVendor(String getAIVendorName){

			try {
				return AIVendor.valueOf(getAIVendorName.toUpperCase()).ordinal();
			} catch (IllegalArgumentException e) {
				return AIVendor.NA.ordinal();
			}

		}

		/**
		 * Returns the same field as toValue, so the two methods are interchangeable.
		 */
		public String getLabel() {
            return label;
        }

        /**
         * ID to constant name, e.g. 8 gives DEEPSEEK; use getAIVendorLabel for display text such
         * as DeepSeek.
         */
        public static String getAIVendor(int getAIVendorID){
			if (getAIVendorID < 0 || getAIVendorID >= AIVendor.values().length){
				return AIVendor.NA.toString();
			}

			return AIVendor.values()[getAIVendorID].toString();
		}

		/**
		 * Same bounds check as getAIVendor(int) but returns the constant itself, with NA for any
		 * ID outside 0 to 10.
		 */
		public static AIVendor getAIVendorObj(int getAIVendorID){
			if (getAIVendorID < 0 || getAIVendorID >= AIVendor.values().length){
				return AIVendor.NA;
			}
			return AIVendor.values()[getAIVendorID];
		}
		/**
		 * Scans every constant with equalsIgnoreCase instead of calling valueOf, so unknown names
		 * and null both return NA without an exception; OpenAI and OPENAI both give OPENAI.
		 */
		public static AIVendor getAIVendorObj(String vendorName) {
			for (AIVendor vendor : AIVendor.values()) {
				if (vendor.name().equalsIgnoreCase(vendorName)) {
					return vendor;
				}
			}
			return NA;
		}

		/**
		 * ID to display text: 10 gives ollama in lower case, and out-of-range ids give Na.
		 */
		public static String getAIVendorLabel(int id) {
            if (id >= 0 && id < AIVendor.values().length) {
                return AIVendor.values()[id].label;
            }
            return AIVendor.NA.label;
        }

		public String toValue() {
            return label;
        }
	}


	/**
	 * Ordinals are the status IDs, from NA 0 through SUBMITTED 1, VALIDATING_FILES 2, QUEUED 3,
	 * RUNNING 4, SUCCEEDED 5, FAILED 6 to CANCELLED 7. Each label apart from NA is its constant's
	 * name in lower case, so a label fed back to the string lookups finds its own constant.
	 */
	enum AIFineTuneStatus
	{
		NA("Na"), SUBMITTED("submitted"), VALIDATING_FILES("validating_files"), QUEUED("queued"), RUNNING("running"), SUCCEEDED("succeeded"), FAILED("failed"), CANCELLED("cancelled");
		
		private String label;
		  AIFineTuneStatus(String label)
	      {
	    		this.label = label;
	      }
		  
		public String getLabel()
		{
			return label;
		}
		
		/**
		 * Shares the enum's name and is called as AIFineTuneStatus.AIFineTuneStatus(text). It
		 * returns the constant rather than an ordinal, e.g. running gives RUNNING, and unknown
		 * text gives NA.
		 */
		public static AIFineTuneStatus AIFineTuneStatus(String statusStr)
		{
			try
			{
				return AIFineTuneStatus.valueOf(statusStr.toUpperCase());
			}
			catch (IllegalArgumentException e)
			{
				return NA;
			}
		}
		
		/**
		 * Same matching as the method above but returns the ordinal, e.g. cancelled gives 7. Null
		 * throws NullPointerException in both methods.
		 */
		public static int getAIFineTuneStatus(String statusStr)
		{
			try
			{
				return AIFineTuneStatus.valueOf(statusStr.toUpperCase()).ordinal();
			}
			catch (IllegalArgumentException e)
			{
				return NA.ordinal();
			}
		}
		/**
		 * This overload takes an int and returns the constant, e.g. 5 gives SUCCEEDED and 8 falls
		 * back to NA.
		 */
		public static AIFineTuneStatus getAIFineTuneStatus(int status)
		{
			if (status < 0 || status >= AIFineTuneStatus.values().length){
				return AIFineTuneStatus.NA;
			}
			return AIFineTuneStatus.values()[status];
		}		   

		/**
		 * 2 gives validating_files, and ids outside 0 to 7 give Na.
		 */
		public static String getAIFineTuneStatusLabel(int id) {
			if (id >= 0 && id < AIFineTuneStatus.values().length) {
				return AIFineTuneStatus.values()[id].label;
			}
			return AIFineTuneStatus.NA.label;
		}
	}


    /**
     * IDs are ordinals, from NA 0 through STANDARD 1, HD 2, LOW 3, MEDIUM 4, HIGH 5 to AUTO 6; no
     * labels are kept, so the constant names are the only text form.
     */
    enum Quality {
        NA,
        STANDARD,
        HD,
        LOW,
        MEDIUM,
        HIGH,
		AUTO;

        
        /**
         * hd becomes HD and returns 2; any unmatched text returns 0.
         */
        public static int getQualityID(String quality){
			try
			{
				return Quality.valueOf(quality.toUpperCase()).ordinal();
			}
			catch (IllegalArgumentException e)
			{
				return NA.ordinal();
			}
		}

		/**
		 * Returns the upper-case constant name, so getQuality(getQualityID(hd)) gives HD, not the
		 * original lower-case input.
		 */
		public static String getQuality(int qualityID){
			if (qualityID < 0 || qualityID >= Quality.values().length){
				return Quality.NA.toString();
			}
			return Quality.values()[qualityID].toString();
		}

    }

	/**
	 * IDs are NA 0, URL 1 and B64_JSON 2; b64_json upper-cases to B64_JSON and so maps to 2.
	 */
	enum Format {
		NA,
		URL,
		B64_JSON;

		public static int getFormatID(String format){
			try
			{
				return Format.valueOf(format.toUpperCase()).ordinal();
			}
			catch (IllegalArgumentException e)
			{
				return NA.ordinal();
			}
		}

		public static String getFormat(int formatId){
			if (formatId < 0 || formatId >= Format.values().length){
				return Format.NA.toString();
			}
			return Format.values()[formatId].toString();
		}
	}

	/**
	 * Unlike the other enums this one has no NA fallback: its lookups throw on bad input, and
	 * DEFAULT at ordinal 0 is a real value rather than a marker for an unknown name.
	 */
	@Deprecated
	enum Endpoint
	{
		DEFAULT("Default"), CHAT("Chat"), COMPLETION("Completion"), CHECKLIST("Checklist"), SHORTNOTE("Short Note"), REPHRASE("Rephrase"), SUMMARY("Summary"),
		PASSIVEACTIVEVOICE("Passive Active Voice"), SHORTENSENTENCE("Short Sentence"), MINUTESOFMEETING("Minutes Of Meeting"), FIELDSLIST("Fields List"),
		CODE_GENERATE("Code Generation"), CODE_DEBUG("Code Debug"), CODE_EXPLAIN("Code Explain"), CODE_DOCUMENTATION("Code Documentation"), CODE_TESTCASES("Code Testcases"), INFORMATION_EXTRACT("Information Extract"), COMPLETION_BATCH("Completion Batch"), FOLLOWUPTASKS("Follow Up Tasks"),
		TRANSLATION("Translation"), PRODUCTDESC("Product Description"), IMAGE("Image"), EMAIL_REPLY("Email Reply"), TITLE("Title Generation"), GRAMMAR("Grammar Check"),INTENT("Intention Identifier"), DESK_ANSWER("Knowledge Base Bot"),
		DESK_SUMMARY("Conversation Summary"), DESK_KEYWORDS("Keywords"), DESK_TONE("Tone Sense"), DESK_SENTIMENT("Sentiment Sense"), EMBEDDING("Embedding"), RAR("Rephrase and Respond"),KBBOT("Knowledge Base Bot V2"),
		CONVO_SUMMARY("Conversation Summary V2"), CONVO_KEYWORDS("Conversation Keywords V2"), CONVO_TONE("Conversation Tone Sense V2"), CONVO_SENTIMENT("Conversation Sentiment V2"), EMAIL_GENERATE("Email Generation"), EMAIL_LABEL("Email Label"), ONE_WORD("One Word"), KEYWORDS("Generate Keywords"),
		HEADLINE("Generate Headline"),SHORTENER("Shorten Text"), PUNCTUATION("Punctuate sentence"), REPLY_TO_REVIEW("Reply to Review"), APPUSECASES("App Use Case Generation"), APPSCHEMA("App schema Generation"),
		GENERATEDATA("Data Generation"), SECURITY_TESTCASES("Security Testcases"), RULE_GUIDE("Rule Guide"), CONTENT("Content Generation"), TWEET("Tweet Generation"), STORY("Story Generation"), ESSAY("Essay Generation"), QA_GEN("QA Generation"),
		ASSISTANT_CHAT("Assistant Chat"), CAMPAIGNS_PLANNER("Campaigns Planner"), VISION("Vision"), CREATEFLOWCHART("Create Flow Chart"), INDUSTRYINFO("Industry Info"),
		ABBREVIATION_EXPANSION("Abbreviation Expansion"), MEETING_HIGHLIGHTS("Meeting Hihglights"), MEETING_TOPICS("Meeting Topics"), GENERATEINVOICE("Generate Invoice"),SINGULAR_FORM("Singular Form"),
		GENERATEHASHTAG("Generate hashtag"), GENERATEINSTACAPTION("Generate Insta Caption"), GENERATETWEET("Generate Tweet"), ISSECURITYQUESTION("Is Security Question?"), GENERATEREPLYCOMMENT("Generate Reply or Comment"),
		MODEL("Models"), NLA_APP("NLA App"), NLA_ACTION("NLA Action"), NLA_ATTRIBUTES("NLA Attributes"), RESUMESUMMARY("Resume Summary"), NAMED_ENTITY_EXTRACTION("Named Entity Extracion"),SCENARIO_SENTIMENT("Scenario Sentiment"), DESCRIBE_FORM_LABEL("Describe Form Label"),MINDMAP("Mind Map"),
		CATEGORIZE_CONTENT("Categorize Content"), CATEGORIZE_TEXTS("Categorize Texts"), GENERATESOCIALMEDIACONTENT("Social Media Content"), IMPROVEIMAGEPROMPT("Improve Image Prompt"), SUGGESTENDPOINT("Suggest Endpoint"), TRANSCRIPT_SUMMARY("Transcript summary");
		  
		  
		  private String label;

		  Endpoint(String label)
	      {
	    		this.label = label;
	      }

		  public String getLabel()
		  {
			  return label;
		  }

		/**
		 * chat upper-cases to CHAT and returns 1. Text that matches no constant name propagates
		 * IllegalArgumentException from valueOf, and null throws NullPointerException.
		 */
		public static int getEndpoint(String categoryStr)
		{
			return Endpoint.valueOf(categoryStr.toUpperCase()).ordinal();
        }
		  
		/**
		 * There is no bounds check, so a negative category or one at least values().length throws
		 * ArrayIndexOutOfBoundsException.
		 */
		public static String getEndpointStr(int category)
		{
			return Endpoint.values()[category].toString();
        }

		/**
		 * Also unchecked, e.g. 7 gives Passive Active Voice, while out-of-range ids throw
		 * ArrayIndexOutOfBoundsException.
		 */
		public static String getEndpointLabel(int id) {
			return Endpoint.values()[id].label;
		}
    }

	/**
	 * Provides no name or ID lookups; apart from NA (Na), each label is the constant name in lower
	 * case, e.g. RERANK gives rerank.
	 */
	enum ModelType {
		NA("Na"), COMPLETION("completion"), CHAT("chat"), IMAGE("image"), MULTIMODEL("multimodel"),EMBEDDING("embedding"), TRANSLATION("translation"),AUDIO("audio"), RERANK("rerank");

		private String label;
		ModelType(String label) {
			this.label = label;
		}

		/**
		 * Returns the same field as toValue.
		 */
		public String getModelLabel() {
			return label;
		}

		public String toValue() {
			return label;
		}
	}
	  
	/**
	 * DEFAULT rather than NA sits at ordinal 0, and there is no string-to-constant lookup, so
	 * callers map text to these values themselves; labels are lower-case words such as maxtokens
	 * and tool_calls.
	 */
	enum FinishReason{
		DEFAULT("default"), STOP("stop"), MAXTOKENS("maxtokens"),STOP_SEQUENCE("stop_sequence"), CONTENT_FILTER("content_filter"), TOOL_CALLS("tool_calls");

		private String label;
		FinishReason(String label) {
			this.label = label;
		}

		public String getLabel() {
			return label;
		}

	}

	/**
	 * IDs are NA 0, BYOK 1, ZKS 2 and INTERNAL_API_ZKS 3; the labels are long display text, while
	 * the lookups below match constant names.
	 */
	enum PaiApiType {
		NA("None"), BYOK("Bring Your Own Key"), ZKS("Zoho Key Service"), INTERNAL_API_ZKS("Internal API (ZKS)");

		private String label;
		PaiApiType(String label) {
			this.label = label;
		}


		/**
		 * zks becomes ZKS and returns 2. Passing the label Bring Your Own Key matches no name and
		 * returns 0.
		 */
		public static int getPaiApiTypeId(String paiApiType){
			try {
				return PaiApiType.valueOf(paiApiType.toUpperCase()).ordinal();
			} catch (IllegalArgumentException e) {
				return PaiApiType.NA.ordinal();
			}
		}

		/**
		 * ID to constant name, e.g. 1 gives BYOK, with NA outside 0 to 3.
		 */
		public static String getPaiApiType(int paiApiTypeId){
			if (paiApiTypeId < 0 || paiApiTypeId >= PaiApiType.values().length){
				return PaiApiType.NA.toString();
			}
			return PaiApiType.values()[paiApiTypeId].toString();
		}

		/**
		 * 3 gives Internal API (ZKS), and out-of-range ids give None.
		 */
		public static String getPaiApiTypeLabel(int id) {
			if (id >= 0 && id < PaiApiType.values().length) {
				return PaiApiType.values()[id].label;
			}
			return PaiApiType.NA.label;
		}

	}
      
	/**
	 * IDs are NA 0, VIVID 1 and NATURAL 2, with no labels.
	 */
	enum Style{
		  NA, VIVID, NATURAL;

          /**
           * natural returns 2; unmatched text returns 0, and null throws NullPointerException.
           */
          public static int getStyleID(String style){
			  try
			  {
				  return Style.valueOf(style.toUpperCase()).ordinal();
			  }
			  catch (IllegalArgumentException e)
			  {
				  return NA.ordinal();
			  }
          }

		  public static String getStyle(int styleID){
			  if (styleID < 0 || styleID >= Style.values().length){
				  return Style.NA.toString();
			  }
			  return Style.values()[styleID].toString();
		  }
    }

    /**
     * Every label except NA's is the lower-case constant name, e.g. SEMANTIC_SIMILARITY gives
     * semantic_similarity; the getter below is spelled getLable, as it stands.
     */
    enum EmbedTaskType {
		NA("Na"), RETRIEVAL_DOCUMENT("retrieval_document"), RETRIEVAL_QUERY("retrieval_query"), CLASSIFICATION("classification"), CLUSTERING("clustering"),
		SEMANTIC_SIMILARITY("semantic_similarity");

		private String label;
		EmbedTaskType(String label){
			this.label = label;
		}

		public String getLable(){
			return label;
		}
	}

    /**
     * IDs are NA 0, AI_CALLS 1, ASSISTANT 2 and FINE_TUNE 3.
     */
    enum TokenPurpose
	{
		NA, AI_CALLS, ASSISTANT, FINE_TUNE;

		/**
		 * The parameter is named role but is matched against purpose names, e.g. fine_tune returns
		 * 3 and ai_calls returns 1.
		 */
		public static int getTokenPurposeID(String role){
			try
			{
				return TokenPurpose.valueOf(role.toUpperCase()).ordinal();
			}
			catch (IllegalArgumentException e)
			{
				return NA.ordinal();
			}
		}

		public static String getTokenPurpose(int roleId){
			if (roleId < 0 || roleId >= TokenPurpose.values().length){
				return TokenPurpose.NA.toString();
			}
			return TokenPurpose.values()[roleId].toString();
		}
	}


	/**
	 * IDs run from NA 0 through CHAT_FINE_TUNE 1, COMPLETION_FINE_TUNE 2, ASSISTANT 3, VISION 4
	 * and BATCH 5 to VECTOR_STORE 6.
	 */
	enum FilePurpose
	{
		NA, CHAT_FINE_TUNE, COMPLETION_FINE_TUNE, ASSISTANT, VISION, BATCH, VECTOR_STORE;

		/**
		 * vector_store returns 6; a name that matches no constant returns 0.
		 */
		public static int getFilePurposeID(String role){
			try
			{
				return FilePurpose.valueOf(role.toUpperCase()).ordinal();
			}
			catch (IllegalArgumentException e)
			{
				return NA.ordinal();
			}
		}

		/**
		 * 4 gives VISION, and 7 is past the last ordinal and gives NA.
		 */
		public static String getFilePurpose(int roleId){
			if (roleId < 0 || roleId >= FilePurpose.values().length){
				return FilePurpose.NA.toString();
			}
			return FilePurpose.values()[roleId].toString();
		}
	}

	/**
	 * IDs are NA 0, USER 1, ASSISTANT 2 and TOOL 3. There is no SYSTEM constant, so the SYSTEM
	 * string system resolves to 0, the same as unknown text.
	 */
	enum Role
	{
		NA, USER, ASSISTANT, TOOL;

		/**
		 * tool becomes TOOL and returns 3; null throws NullPointerException from toUpperCase.
		 */
		public static int getRoleID(String role){
			try
			{
				return Role.valueOf(role.toUpperCase()).ordinal();
			}
			catch (IllegalArgumentException e)
			{
				return NA.ordinal();
			}
		}
		public static String getRole(int roleId){
			if (roleId < 0 || roleId >= Role.values().length){
				return Role.NA.toString();
			}
			return Role.values()[roleId].toString();
		}
	}
	  
	/**
	 * No lookups are defined, so ordinals NA 0, ACTIVE 1, INACTIVE 2 and DELETED 3 are read
	 * through ordinal() and values() directly, and reordering them changes those numbers.
	 */
	enum PortalStatus
	{
		NA, ACTIVE, INACTIVE, DELETED;
	}


	/**
	 * IDs are NA 0, JSON_OBJECT 1 and JSON_SCHEMA 2; the JSON_SCHEMA string constant json_schema
	 * maps to 2.
	 */
	enum ReplyFormat
	{
		NA, JSON_OBJECT, JSON_SCHEMA;

		/**
		 * json_object returns 1; any name outside the three constants returns 0.
		 */
		public static int getReplyFormatID(String replyFormat){
			try
			{
				return ReplyFormat.valueOf(replyFormat.toUpperCase()).ordinal();
			}
			catch (IllegalArgumentException e)
			{
				return NA.ordinal();
			}
		}

		/**
		 * 2 gives JSON_SCHEMA, and anything outside 0 to 2 gives NA.
		 */
		public static String getReplyFormat(int replyFormatId){
			if (replyFormatId < 0 || replyFormatId >= ReplyFormat.values().length){
				return ReplyFormat.NA.toString();
			}
			return ReplyFormat.values()[replyFormatId].toString();
		}
	}
}
