/*
 * Guards REST endpoints of resource classes marked OSDEnabled by checking, in order, customer
 * selection, module availability and per-method OSDValidation rules, with each rule's checking
 * done by OSDFilterUtil. Requests to unmarked classes are rejected only when their raw path starts
 * with /emsapi/osdeployer. Every rejection surfaces as a WebApplicationException carrying an error
 * response.
 */
package com.me.osd.common.api.filters;

import com.me.devicemanagement.framework.server.common.DMModuleHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.ems.framework.common.api.response.APIResponse;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.osd.common.api.annotations.OSDEnabled;
import com.me.osd.common.api.annotations.OSDValidation;
import com.me.osd.common.api.annotations.OSDValidationContainer;
import com.me.osd.server.filters.OSDFilterConstants;
import com.me.osd.server.filters.OSDFilterUtil;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Priority;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.ext.Provider;

@Provider
@Priority(10001)
public class OSDCommonAuthorizationFilter implements ContainerRequestFilter{
	@Context
	private ResourceInfo resourceInfo;
	@Context
	private SecurityContext securityContext;
	private static Logger osdLogger = Logger.getLogger("OSDLogger");

	@Override
	public void filter(ContainerRequestContext containerRequestContext) throws IOException {
		Method resourceMethod = resourceInfo.getResourceMethod();
		Class resourceClass = resourceInfo.getResourceClass();
		try {
			Boolean isOSDFilter = resourceClass.isAnnotationPresent(OSDEnabled.class);
			String apiPath = containerRequestContext.getUriInfo().getRequestUri().getRawPath();
			if(isOSDFilter) {
				// True when the request's HTTP method name appears in NOCX_API_METHODS.
				Boolean noCxValidation = Arrays.asList(OSDFilterConstants.NOCX_API_METHODS).contains(containerRequestContext.getMethod().toString());
				// Rejects only when all three hold: a listed method, no customer selected, and a
				// path not on the exclusion list.
				if(noCxValidation && CustomerInfoUtil.getInstance().getCustomerId() == OSDFilterConstants.NO_CUSTOMER_VALUE && !OSDFilterUtil.isExcludedOSDNoCXAPI(apiPath)) {
					osdLogger.log(Level.SEVERE, "Exception in OSDCommonAuthorization Filter for No Customer");
					containerRequestContext.abortWith(APIResponse.errorResponse("USER0002"));
					// The throw lands in the APIException handler below, which rethrows it as a
					// WebApplicationException.
					throw new APIException("USER0002");
				}
				OSDEnabled classAnnotation = Class.forName(resourceClass.getName()).getAnnotation(OSDEnabled.class);
				boolean isOSDEnabled = false; 
				if(classAnnotation != null) {
					// With checkOSDEnabled false the class counts as enabled without asking
					// DMModuleHandler; a missing annotation leaves it disabled.
					isOSDEnabled = (classAnnotation.checkOSDEnabled()) ? DMModuleHandler.isOSDEnabled() : true;
				}
				if(!isOSDEnabled && !OSDFilterUtil.isExcludedOSDAPI(apiPath)) {
					containerRequestContext.abortWith(APIResponse.errorResponse("USER0002"));
					throw new APIException("USER0002");
				}
				// Both are checked because repeated OSDValidation annotations are stored inside
				// OSDValidationContainer, so two of them make isAnnotationPresent(OSDValidation)
				// false while getAnnotationsByType still returns both.
				if(resourceMethod.isAnnotationPresent(OSDValidation.class) || resourceMethod.isAnnotationPresent(OSDValidationContainer.class)) {
					List<OSDValidation> osdValidations = Arrays.asList(resourceMethod.getAnnotationsByType(OSDValidation.class));
					Map dependencyMap = new HashMap();
					for(OSDValidation osdValidation : osdValidations)
					{
						String resourceType = osdValidation.resourceType();
						Map ParamMap = OSDFilterUtil.getParamList(containerRequestContext, osdValidation);
						List ParamList = (List)ParamMap.get("resourceList");
						// Replaced on each pass, so every validation call uses the dependency map
						// built for its own annotation.
						dependencyMap = (Map)ParamMap.get("resourceDependencyMap");
						// No extracted resources means nothing to validate for this annotation.
						if (!ParamList.isEmpty())
						{
							OSDFilterUtil.validatePathQueryPayload(containerRequestContext,osdValidation,resourceType,ParamList, dependencyMap);
						}
					}
				}
			} else if(apiPath.startsWith("/emsapi/osdeployer")){
				containerRequestContext.abortWith(APIResponse.errorResponse("USER0002"));
				throw new APIException("USER0002");
			}
		}
		catch(APIException e) {
			osdLogger.log(Level.SEVERE, "Exception in OSDCommonAuthorization Filter: {0}", e);
			throw new WebApplicationException(APIResponse.errorResponse(e));
		}
		catch (Exception e) {
			osdLogger.log(Level.SEVERE, "Exception in OSDCommonAuthorization Filter: {0}", e);
			Response USER_UNAUTHORIZED = APIResponse.errorResponse("USER0002");
			containerRequestContext.abortWith(USER_UNAUTHORIZED);
			throw new WebApplicationException(USER_UNAUTHORIZED);
		}
	}
}
