package com.brilavan.core.common.router;

import com.brilavan.core.common.router.service.TjManagerService;

/**
 * Where the app registers the services the SDK's modules call.
 */
public class ManagerService {
    public static TjManagerService TjManagerServiceImp;
}
