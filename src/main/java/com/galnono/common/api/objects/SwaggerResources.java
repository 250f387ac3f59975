/*
 * Data holder for a Swagger resource listing: version strings and a list of resource paths with
 * descriptions, plus an info block of title, terms, contact and license fields.
 */
package com.galnono.common.api.objects;

import java.util.ArrayList;

public class SwaggerResources {
    public String apiVersion;
    public String swaggerVersion;
    public ArrayList<SwaggerResourceApi> apis;

    public class SwaggerResourceApi {
        public String path;
        public String description;
    }

    public class SwaggerResourceInfo {
        public String title;
        public String description;
        public String termsOfServiceUrl;
        public String contact;
        public String license;
        public String licenseUrl;
    }
}
