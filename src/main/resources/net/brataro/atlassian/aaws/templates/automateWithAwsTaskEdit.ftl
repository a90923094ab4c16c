<#-- Task create/edit form. Context: the configurator's keys plus i18n and formAction (host). -->
<#assign p = "net.brataro.atlassian.aaws.task.">
<form method="post" action="${(formAction!'')?html}">
${messages!''}
<#if showIfawsNotConfiguredMessage!false>
${ifawsNotConfiguredMessageWarn!''}
</#if>

<p>
<label for="resourceAction">${i18n.getText(p + "resourceAction.label")}</label>
<#if resourceActions??>
<select id="resourceAction" name="resourceAction">
<#list resourceActions as key, label>
<option value="${key?html}"<#if key == (resourceAction!'')> selected="selected"</#if>>${label?html}</option>
</#list>
</select>
<#else>
<span id="resourceAction">${(resourceActionLabel!resourceAction!'')?html}</span>
</#if>
<input type="hidden" name="resourceActionHidden" value="${(resourceActionHidden!resourceAction!'')?html}">
</p>

<p>
<label for="parametersTemplate">${i18n.getText(p + "parametersTemplate.label")}</label><br>
<textarea id="parametersTemplate" name="parametersTemplate" rows="12" cols="80">${(parametersTemplate!'')?html}</textarea>
</p>

<p>
<label><input type="checkbox" name="checkResponse" value="true"<#if (checkResponse!'')?string == "true"> checked="checked"</#if>> ${i18n.getText(p + "checkResponse.label")}</label>
</p>

<p>
<label for="awsCredentialsSource">${i18n.getText(p + "awsCredentialsSource.label")}</label>
<select id="awsCredentialsSource" name="awsCredentialsSource">
<#list awsCredentialsSourceOptions!{} as key, label>
<option value="${key?html}"<#if key == (awsCredentialsSource!'')> selected="selected"</#if>>${label?html}</option>
</#list>
</select><br>
${awsCredentialsSourceDescriptionKludge!''}
</p>

<p>
<label for="awsConnectorId">${i18n.getText(p + "awsConnector.label")}</label>
<select id="awsConnectorId" name="awsConnectorId">
<#list awsConnectorOptions!{} as key, label>
<option value="${key?html}"<#if key == (awsConnectorId!'')> selected="selected"</#if>>${label?html}</option>
</#list>
</select>
</p>

<p>
<label for="awsConnectorIdVariable">${i18n.getText(p + "awsConnectorVariable.label")}</label>
<input type="text" id="awsConnectorIdVariable" name="awsConnectorIdVariable" value="${(awsConnectorIdVariable!'')?html}">
</p>

<p>
<label for="awsIamRoleAgentsArn">${i18n.getText(p + "awsIamRoleAgentsArn.label")}</label>
<input type="text" id="awsIamRoleAgentsArn" name="awsIamRoleAgentsArn" value="${(awsIamRoleAgentsArn!'')?html}">
</p>

<p>
<label for="resourceRegion">${i18n.getText(p + "resourceRegion.label")}</label>
<select id="resourceRegion" name="resourceRegion">
<#list resourceRegions!{} as key, label>
<option value="${key?html}"<#if key == (resourceRegion!'')> selected="selected"</#if>>${label?html}</option>
</#list>
</select>
</p>

<p>
<label for="resourceRegionVariable">${i18n.getText(p + "resourceRegionVariable.label")}</label>
<input type="text" id="resourceRegionVariable" name="resourceRegionVariable" value="${(resourceRegionVariable!'')?html}">
</p>

<p>
<label for="variableScope">${i18n.getText(p + "variables.scope.label")}</label>
<select id="variableScope" name="variableScope">
<#list variableScopeOptions![] as scope>
<option value="${scope?html}"<#if scope == (variableScope!'')> selected="selected"</#if>>${scope?html}</option>
</#list>
</select>
</p>

<p>
<label for="variableNamespace">${i18n.getText(p + "variables.namespace.label")}</label>
<input type="text" id="variableNamespace" name="variableNamespace" value="${(variableNamespace!'')?html}">
</p>

<p><input type="submit" value="${i18n.getText(p + "save")?html}"></p>
</form>
