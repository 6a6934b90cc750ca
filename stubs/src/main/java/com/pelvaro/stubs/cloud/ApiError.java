// Stand-in for the cloud management server (a server that commands other machines is not rebuilt: a plain
// in-memory stand-in). An error reply: its errorcode (also the HTTP status) and errortext.
package com.pelvaro.stubs.cloud;

final class ApiError extends RuntimeException {

    private static final long serialVersionUID = 1L;

    final int code;
    /** True when the failure belongs inside an async job (the job ends with jobstatus 2). */
    final boolean inJob;

    ApiError(int code, String text, boolean inJob) {
        super(text);
        this.code = code;
        this.inJob = inJob;
    }

    /** A bad or missing parameter, or an unknown id. */
    static ApiError bad(String text) {
        return new ApiError(431, text, false);
    }

    /** A failure while the (async) command runs. */
    static ApiError fail(String text) {
        return new ApiError(530, text, true);
    }
}
