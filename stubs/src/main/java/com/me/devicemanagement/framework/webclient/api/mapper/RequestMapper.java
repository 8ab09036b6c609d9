/* Stand-in of the server's RequestMapper: the request mapping of an API view (entity -> request -> view configuration). */
package com.me.devicemanagement.framework.webclient.api.mapper;

public class RequestMapper {

    public static class Entity {

        public static class Request {
            private final ViewConfiguration viewConfiguration;

            public Request(ViewConfiguration viewConfiguration) {
                this.viewConfiguration = viewConfiguration;
            }

            public ViewConfiguration getViewConfiguration() {
                return viewConfiguration;
            }

            public static class ViewConfiguration {
                private final String cvName;

                public ViewConfiguration(String cvName) {
                    this.cvName = cvName;
                }

                public String getCvName() {
                    return cvName;
                }
            }
        }
    }
}
