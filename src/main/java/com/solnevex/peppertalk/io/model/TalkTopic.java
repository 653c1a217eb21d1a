package com.solnevex.peppertalk.io.model;

import com.solnevex.peppertalk.Topic;

/**
 * Wrapper for the Topic entity class
 */

public class TalkTopic extends Topic{
}
