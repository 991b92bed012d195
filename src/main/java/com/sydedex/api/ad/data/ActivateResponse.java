package com.sydedex.api.ad.data;

import java.io.Serializable;

public class ActivateResponse extends ConfigResponse implements Serializable {
}
