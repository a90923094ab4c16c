/*
 * Catalogs the supported AWS actions, each pairing a permission-style key such as "sns:Publish"
 * with a service key such as "sns", and builds three key-to-label maps for action pickers from
 * them. The default map labels all nine actions, the condition map reuses its labels for three of
 * them, and the async map is the default map minus the parameter get action. The maps are built
 * during class initialization in declaration order, so each derived map relies on the default map
 * already being set.
 */
package net.brataro.aws.dry.action;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public enum AwsAction {

    SNS_PUBLISH("sns:Publish", "sns"),
    LAMBDA_INVOKE("lambda:Invoke", "lambda"),
    STEPFUNCTIONS_START("stepfunctions:Start", "states"),
    STEPFUNCTIONS_START_SYNC("stepfunctions:StartSync", "states"),
    EVENTS_PUT("events:PutEvents", "events"),
    SYSTEMSMANAGER_PARAMETER_GET("ssm:GetParameter", "ssm"),
    SYSTEMSMANAGER_PARAMETER_PUT("ssm:PutParameter", "ssm"),
    SYSTEMSMANAGER_AUTOMATION_EXECUTION_START("ssm:StartAutomationExecution", "ssm"),
    SQS_MESSAGE_SEND("sqs:SendMessage", "sqs");

    private String key;
    private String serviceKey;
    
    /**
     * Map.of gives no defined iteration order, so any list rendered from this map has no fixed
     * ordering.
     */
    public static final Map<String, String> DEFAULT_ACTION_SELECT_MAP = Map.of(
            SNS_PUBLISH.getKey(), "Publish SNS Message",
            LAMBDA_INVOKE.getKey(), "Invoke Lambda Function",
            STEPFUNCTIONS_START.getKey(), "Start Step Functions Execution",
            STEPFUNCTIONS_START_SYNC.getKey(), "Start Synchronous Step Functions Execution",
            EVENTS_PUT.getKey(), "Put EventBridge/CloudWatch Events",
            SYSTEMSMANAGER_PARAMETER_GET.getKey(), "Get Systems Manager Parameter",
            SYSTEMSMANAGER_PARAMETER_PUT.getKey(), "Put Systems Manager Parameter",
            SYSTEMSMANAGER_AUTOMATION_EXECUTION_START.getKey(), "Start Systems Manager Automation Execution",
            SQS_MESSAGE_SEND.getKey(), "Send SQS Message"
            );

    /**
     * Labels are looked up rather than repeated, so a label edited in the default map changes here
     * too; this declaration must stay below the default map or the lookups run against null.
     */
    public static final Map<String, String> CONDITION_ACTION_SELECT_MAP = Map.of(
            LAMBDA_INVOKE.getKey(), DEFAULT_ACTION_SELECT_MAP.get(LAMBDA_INVOKE.getKey()),
            STEPFUNCTIONS_START_SYNC.getKey(), DEFAULT_ACTION_SELECT_MAP.get(STEPFUNCTIONS_START_SYNC.getKey()),
            SYSTEMSMANAGER_PARAMETER_GET.getKey(), DEFAULT_ACTION_SELECT_MAP.get(SYSTEMSMANAGER_PARAMETER_GET.getKey())
            );
    
    public static final Map<String, String> ASYNC_ACTION_SELECT_MAP = createAsyncActionSelectMap();
    
    private AwsAction(String key, String serviceKey) {
        this.key = key;
        this.serviceKey = serviceKey;
    }

    public String getKey() {
        return key;
    }

    public String getServiceKey() {
        return serviceKey;
    }

    /**
     * Linear scan over all constants; an unknown or null key matches nothing and yields null,
     * never an exception.
     */
    public static AwsAction fromKey(String key) {
        for (AwsAction candidate : values()) {
            if (candidate.getKey().equals(key)) {
                return candidate;
            }
        }

        return null;
    }

    /**
     * Helper for preparing action select map that only
     * contains actions allowed in async (non-condition) actions.
     */
    static Map<String, String> createAsyncActionSelectMap() {
        // The LinkedHashMap copy is needed because the Map.of source is immutable; it keeps
        // whatever order the source iterates in.
        Map<String, String> mutable = new LinkedHashMap<>( DEFAULT_ACTION_SELECT_MAP );
        mutable.remove( SYSTEMSMANAGER_PARAMETER_GET.getKey() );
        return Collections.unmodifiableMap( mutable );
    }
    
    public static String getDisplayNameForActionKey(String key) {
        return DEFAULT_ACTION_SELECT_MAP.get( key );
    }

    /**
     * Returns null when the key is unknown, for example "sns:Publish" gives "sns" while "foo:Bar"
     * gives null; both Step Functions actions map to "states".
     */
    public static String getServiceKeyFromActionKey(String key) {
        String serviceKey = null;
        AwsAction action = AwsAction.fromKey(key);
        if (null != action) {
            serviceKey = action.getServiceKey();
        }

        return serviceKey;
    }
}
