/*
 * Abstract base for response-typed tasks: subclasses must handle timeouts; onFinish is optional.
 */
package com.sydedex.api.common.download;

import com.sydedex.api.ad.data.BaseResponse;
import com.sydedex.api.common.net.BaseController;

public abstract class BaseTask<T extends BaseResponse> extends BaseController {

    public abstract void onTimeout();

    public void onFinish() {}
}
