/*
 * Declares an empty, deprecated, package-private class with no members.
 */
package pt.henrique.tphandler.i18n;

@Deprecated
class MessageManager {}
