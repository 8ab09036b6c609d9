/* Stand-in of the server's shared SMP layer: transactions, bound to the thread's connection of RelationalAPI. */
package com.me.smp.common.util;

import com.adventnet.db.api.RelationalAPI;

import javax.transaction.Status;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SMPTransactionUtil {
    private static final Logger LOGGER = Logger.getLogger(SMPTransactionUtil.class.getName());

    /** Begins a transaction on the thread's connection; the handle commits or rolls back that transaction. */
    public static TransactionManager startTransaction() {
        ThreadTransaction tm = new ThreadTransaction();
        tm.begin();
        return tm;
    }

    /** Commits; a failure is thrown unchecked so the caller's catch rolls back. */
    public static void commitTransaction(TransactionManager tm) {
        if (tm instanceof ThreadTransaction) ((ThreadTransaction) tm).commit();
        else if (tm != null) throw new IllegalStateException("not a stand-in transaction: " + tm);
    }

    /** Rolls back; harmless after a commit or a failure (only logged). */
    public static void rollBackTransaction(TransactionManager tm) {
        if (tm instanceof ThreadTransaction) ((ThreadTransaction) tm).rollback();
    }

    /** The handle startTransaction gives: begin/commit/rollback go to RelationalAPI's thread-bound transaction. */
    static final class ThreadTransaction implements TransactionManager {
        private int status = Status.STATUS_NO_TRANSACTION;

        @Override
        public void begin() {
            try {
                RelationalAPI.getInstance().beginTransaction();
                status = Status.STATUS_ACTIVE;
            } catch (Exception e) {
                throw new IllegalStateException("cannot begin a transaction", e);
            }
        }

        @Override
        public void commit() {
            if (status != Status.STATUS_ACTIVE) return;
            try {
                RelationalAPI.getInstance().commitTransaction();
                status = Status.STATUS_COMMITTED;
            } catch (Exception e) {
                throw new IllegalStateException("commit failed", e);
            }
        }

        @Override
        public void rollback() {
            if (status != Status.STATUS_ACTIVE) return;
            try {
                RelationalAPI.getInstance().rollbackTransaction();
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "rollback failed", e);
            }
            status = Status.STATUS_ROLLEDBACK;
        }

        @Override
        public int getStatus() {
            return status;
        }

        @Override
        public Transaction getTransaction() {
            return null;
        }

        @Override
        public void resume(Transaction transaction) {
        }

        @Override
        public void setRollbackOnly() {
        }

        @Override
        public void setTransactionTimeout(int seconds) {
        }

        @Override
        public Transaction suspend() {
            return null;
        }
    }
}
