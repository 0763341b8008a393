/*
 * The interceptor every DelegationService starts its list with; it carries no behaviour of its own.
 */
package handlers;

public final class DefaultInterceptor {
}
