/*
 * Holds the server address constants and the enums that map between string codes in chat traffic
 * and Java constants. Each string-backed enum has a lookup that scans its values and returns the
 * matching constant, or null when nothing matches.
 */
package com.solnevex.peppertalk.io;

public class TalkConstants {

    /**
     * Carries no strings; only the constant names and ordinals are available to callers.
     */
    public enum ACTION {
        ADD_DEVICE,
        SEND_CHAT,
        CONNECTION_STATUS,
        NOTIFICATION,
        START_HASH_SOCKET,
        CREATE_ACCOUNT,
        VERIFY_ACCOUNT,
        SEND_MESSAGE,
        FETCH_CONTACTS,
        IMAGE_UPLOAD,
        USER_INFO,
        UPDATE_USER
    }


    /**
     * The chat server's API root. The system property peppertalk.base points the library at
     * another server; it is read once, when this class loads.
     */
    public static final String BASE = System.getProperty("peppertalk.base", "https://chat-api.example/api/v1");
    /**
     * Built from BASE when the class loads, so it always shares BASE's host and path prefix with
     * "/websocket" appended.
     */
    public static final String WEB_SOCKET_URL = BASE + "/websocket";
    public static final String WEB_SOCKET_PROTOCOL = "hashtalk";

    public enum MESSAGE_TYPE {

        TEXT("text"),
        PLUGIN("plugin"),
        IMAGE("image"),
        LOCATION("location"),
        /**
         * The wire string is "urls", not "url", so looking up "url" returns null.
         */
        URL("urls"),
        REQUEST("request"),
        ACKNOWLEDGE("acknowledge"),
        SYSTEM("system"),
        STATUS("status"),
        RESPONSE("response"),
        CONNECTION("connection");

        String type;

        MESSAGE_TYPE(String type) {
            this.type = type;
        }

        public String getTypeString() {
            return this.type;
        }

        /**
         * Exact, case-sensitive match over values(). An unknown or null string returns null rather
         * than throwing, since equals(null) is false. Example: "image" gives IMAGE, "Image" gives
         * null.
         */
        public static MESSAGE_TYPE getMessageType(String type) {
            for (MESSAGE_TYPE mt : MESSAGE_TYPE.values()) {
                if (mt.getTypeString().equals(type)) {
                    return mt;
                }
            }

            return null;
        }
    }

    public enum STATUS_COMMAND {
        TYPING("typing"),
        READ_RECEIPT("read_receipt");

        String status;

        STATUS_COMMAND(String status) {
            this.status = status;
        }

        public String getStatus() {
            return this.status;
        }

        /**
         * Same rule as getMessageType: exact match or null.
         */
        public static STATUS_COMMAND getStatusCommand(String status) {
            for (STATUS_COMMAND sc : STATUS_COMMAND.values()) {
                if (sc.getStatus().equals(status)) {
                    return sc;
                }
            }

            return null;
        }
    }

    public enum SYS_MSG_COMMAND {
        LEFT_GROUP("left_group"),
        GROUP_UPDATED("group_updated"),
        PROFILE_UPDATE("profile_update"),
        DELETE_GROUP("delete_group"),
        ADDED_TO_GROUP("added_to_group"),
        KEEP_ALIVE("keep_alive"),
        BATCH_START("batch_start"),
        BATCH_END("batch_end"),
        DELIVERY_RECEIPT("delivery_receipt"),
        ERROR("error");

        String command;

        SYS_MSG_COMMAND(String command) {
            this.command = command;
        }

        public String getCommandString() {
            return this.command;
        }

        /**
         * Lookups are per enum, so "delete_group" gives this enum's DELETE_GROUP here and
         * COMMAND's own DELETE_GROUP in getCommand.
         */
        public static SYS_MSG_COMMAND getSystemCommand(String command) {
            for (SYS_MSG_COMMAND smc : SYS_MSG_COMMAND.values()) {
                if (smc.getCommandString().equals(command)) {
                    return smc;
                }
            }

            return null;
        }
    }

    public enum COMMAND {
        CREATE_GROUP("create_group"),
        DELETE_GROUP("delete_group"),
        UPDATE_GROUP("update_group"),
        JOIN_GROUP("join_group"),
        LEAVE_GROUP("leave_group"),
        UPDATE_USER("update_user"),
        CHECK_REGISTERED("check_registered"),
        INFO("info"),
        ADD_DEVICE("add_device"),
        REMOVE_DEVICE("remove_device"),
        BLOCK_PARTICIPANT("block_participant"),
        UNBLOCK_PARTICIPANT("unblock_participant"),
        MUTE_PARTICIPANT("mute_participant"),
        UN_MUTE_PARTICIPANT("unmute_participant");

        String command;

        COMMAND(String command) {
            this.command = command;
        }


        public String getCommandString() {
            return this.command;
        }

        /**
         * Exact match or null like the other lookups, so callers must handle null for unknown
         * commands.
         */
        public static COMMAND getCommand(String command) {
            for (COMMAND com : COMMAND.values()) {
                if (com.getCommandString().equals(command)) {
                    return com;
                }
            }

            return null;
        }

    }
}
