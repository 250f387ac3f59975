/*
 * Plain data holders mirroring a Swagger API declaration: version strings and paths, then
 * endpoints, each with operations carrying parameters and error responses.
 */
package com.galnono.common.api.objects;

import java.util.ArrayList;

public class SwaggerApi {
    public String apiVersion;
    public String swaggerVersion;
    public String basePath;
    public String resourcePath;
    public ArrayList<SwaggerApiDef> apis; // List of endpoints with their operations
    public ArrayList<SwaggerModelDef> models; // "input and output definations of models"

    /**
     * The nested classes are non-static, so creating one directly needs an enclosing SwaggerApi
     * instance.
     */
    public class SwaggerApiDef {
        public String path;
        public String description;
        public ArrayList<SwaggerApiOperation> operations;
    }

    public class SwaggerApiOperation {
        public String method; // GET, POST, ...
        public String summary;
        public String notes;
        public String nickname;
        public ArrayList<SwaggerApiMessage> errorResponses;
        public ArrayList<SwaggerApiParameter> parameters;
        public String type;
    }

    public class SwaggerApiParameter {
        public String name;
        public String paramType; // query, body, path
        /**
         * Bounds and the required flag are boxed, so absent values stay null rather than 0 or
         * false.
         */
        public Integer minimum;
        public Integer maximum;
        public Boolean required;
        public String description;
        public String dataType;
        public String format;
    }

    public class SwaggerApiMessage {
        public Integer code;
        public String message;
        public String responseModel;
    }

    /**
     * Declares no fields, so no model content is held.
     */
    public class SwaggerModelDef {

    }

}
