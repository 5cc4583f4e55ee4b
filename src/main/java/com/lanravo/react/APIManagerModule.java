/*
 * Publishes two tables of integer codes to JavaScript as constants of the "SKZAPIManager" module:
 * one for error-handling actions and one for server environments. It also publishes the code of
 * the environment whose name is stored in LanravoPreferences. All of these values are built inside
 * getConstants, so CurrentEnvironment reflects the stored name at the moment that method runs.
 */
package com.lanravo.react;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.lanravo.util.LanravoPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * These environment codes are the numbers JavaScript receives and compares against, so renumbering
 * any of them changes what an existing script value means.
 */
public class APIManagerModule extends ReactContextBaseJavaModule {
    public static final int SKZDevelopmentQA = 0;
    public static final int SKZDevelopmentSDK = 1;
    public static final int SKZProduction = 2;
    public static final int SKZStaging = 3;
    public static final int SKZSandbox = 4;
    public static final int SKZLocal = 5;
    public static final int SKZCustom = 6;
    public static final int SKZNone = 6;
    /**
     * Action codes published under OnError; the JavaScript key names differ from the constant
     * names, for example "simpleError" carries kSKZErrorDialogueAction, which is 3.
     */
    public static final int kSKZFailSilentlyAction = 0;
    public static final int kSKZRetryPromptAction = 1;
    public static final int kSKZMajorErrorAction = 2;
    public static final int kSKZErrorDialogueAction = 3;
    public static final int kSKZRetryNoCancelAction = 4;

    public APIManagerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "SKZAPIManager";
    }

    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();

        // On Error
        final Map<String, Object> onErrorMap = new HashMap<>();
        onErrorMap.put("failSilently", kSKZFailSilentlyAction);
        onErrorMap.put("promptRetry", kSKZRetryPromptAction);
        onErrorMap.put("majorError", kSKZMajorErrorAction);
        onErrorMap.put("simpleError", kSKZErrorDialogueAction);
        onErrorMap.put("promptRetryWithoutCancel", kSKZRetryNoCancelAction);
        constants.put("OnError", onErrorMap);

        // Environment
        final Map<String, Object> environmentMap = new HashMap<>();
        environmentMap.put("Prod", SKZProduction);
        environmentMap.put("QA", SKZDevelopmentQA);
        environmentMap.put("Sandbox", SKZSandbox);
        environmentMap.put("Staging", SKZStaging);
        environmentMap.put("Custom", SKZCustom);
        constants.put("Environment", environmentMap);

        // Current Environment; any unrecognised name is reported as QA
        int currentEnv;
        // The stored name must not be null here, because a switch on a null String throws
        // NullPointerException; the stored name "Production" becomes the code published under the
        // key "Prod".
        String envName = LanravoPreferences.instance(getReactApplicationContext()).getEnvironmentName();
        switch (envName) {
            case "Production":
                currentEnv = SKZProduction;
                break;
            case "Sandbox":
                currentEnv = SKZSandbox;
                break;
            case "Staging":
                currentEnv = SKZStaging;
                break;
            case "Custom":
                currentEnv = SKZCustom;
                break;
            default:
                currentEnv = SKZDevelopmentQA;
                break;
        }
        // Published as a bare code, for example 3 when the stored name is "Staging", so JavaScript
        // matches it against the values in the Environment table.
        constants.put("CurrentEnvironment", currentEnv);

        return constants;
    }
}
