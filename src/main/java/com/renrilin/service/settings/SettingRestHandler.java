/*
 * REST GET handler that returns one setting as a single-entry JSON object keyed by the setting
 * name. A blank key gives a bad-request error, and a missing value gives not-found.
 */
package com.renrilin.service.settings;

import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.http.BadRequestException;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.ui.http.NotFoundException;
import com.ixlatra.service.ui.http.rest.ARestHandler;
import com.ixlatra.service.ui.http.rest.QueryParams;
import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.core.CommandException;
import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class SettingRestHandler extends ARestHandler {
    private static final long serialVersionUID = 8750206094694255567L;

    private final Gson gson = new RestJsonBuilder().create();

    public SettingRestHandler(CPService app, HttpTokenAuthorizer httpAuthorizer) {
        super(app, httpAuthorizer);
    }

    @Override
    public HttpResponse get(String key, QueryParams queryParams) throws CommandException {
        // This is checked before the command runs, so no lookup happens for an empty key.
        if (StringUtils.isBlank(key)) {
            throw new BadRequestException("Missing settings key.");
        }

        Optional<String> value = runtime.run(new SettingGetApiCmd(key));
        // An empty Optional also covers a stored value that is only whitespace.
        if (!value.isPresent()) {
            throw new NotFoundException("Setting not found.");
        }

        // For example, key "a" with value "b" produces {"a":"b"}. ImmutableMap.of rejects null,
        // which cannot occur here because the value is present.
        ImmutableMap<String, String> settingsMap = ImmutableMap.of(key, value.get());
        String responseJson = gson.toJson(settingsMap);
        return new HttpResponse(responseJson);
    }

}
