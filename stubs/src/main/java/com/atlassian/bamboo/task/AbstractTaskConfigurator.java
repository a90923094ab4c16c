// Stand-in for Bamboo's host API (not published on Maven Central): the base configurator with the
// plain behaviour the plug-in builds on (empty config map, i18n and configurator helper).
package com.atlassian.bamboo.task;

import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.utils.error.ErrorCollection;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractTaskConfigurator implements TaskConfigurator {
    protected TaskConfiguratorHelper taskConfiguratorHelper = new TaskConfiguratorHelperImpl();
    private I18nResolver i18nResolver;

    public void setI18nResolver(I18nResolver i18nResolver) {
        this.i18nResolver = i18nResolver;
    }

    protected I18nResolver getI18nBean() {
        return i18nResolver;
    }

    @Override
    public Map<String, String> generateTaskConfigMap(ActionParametersMap params, TaskDefinition previousTaskDefinition) {
        return new HashMap<>();
    }

    @Override
    public void validate(ActionParametersMap params, ErrorCollection errorCollection) {
    }

    @Override
    public void populateContextForCreate(Map<String, Object> context) {
    }

    @Override
    public void populateContextForEdit(Map<String, Object> context, TaskDefinition taskDefinition) {
    }
}
