/*
 * Makes AbstractTalkContract concrete without adding or changing any behaviour.
 */
package com.solnevex.peppertalk.io;

public class TalkContract extends AbstractTalkContract {
}
