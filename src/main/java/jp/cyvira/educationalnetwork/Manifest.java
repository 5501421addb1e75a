/*
 * Holds the app's custom permission name as a string constant for code that needs to refer to it.
 */
package jp.cyvira.educationalnetwork;

public final class Manifest {
    public static final class permission {

        /**
         * GCMのレシーバーを受けるパーミッション パーミッション[C2D_MESSAGE]を作成
         */
        public static final String C2D_MESSAGE = "jp.cyletix.webapp.edunet1.permission.C2D_MESSAGE";

    }
}
