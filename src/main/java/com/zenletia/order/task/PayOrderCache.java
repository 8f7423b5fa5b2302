/*
 * Stores pay orders in one table of a SQLite module at version 2, reached through one lazily
 * created shared instance. Every read and write is wrapped as a DbTask and handed to the module's
 * executor: methods with a result use callRead or callWrite, updates with none use run, and schema
 * work inside onCreate or onUpgrade uses runOn with the callback's database. Most updates change
 * one column of the row found by id, while updatePayResult writes several columns and
 * updatePayStatus matches rows on other columns. Once a fresh create has set ready,
 * migrateLegacyDatabase can copy orders out of an older cache database file.
 */
package com.zenletia.order.task;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenletia.internal.sdk.pay.OrderInfo;
import com.zenletia.internal.sdk.pay.bean.PayOrder;
import com.zenletia.sdk.base.database.PayDbModule;
import com.zenletia.sdk.base.database.task.DbTask;
import com.zenletia.sdk.base.table.DbTable;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PayOrderCache extends PayDbModule {
   /**
    * Volatile so that the double-checked locking in getInstance hands other threads a fully built
    * instance.
    */
   public static volatile PayOrderCache instance;
   public DbTable<PayOrder> orderTable;
   /**
    * Set only in onCreate, so migrateLegacyDatabase acts only after this module's database has
    * been created by this instance.
    */
   public boolean ready;

   public PayOrderCache() {
      // Version 2 is the target onUpgrade compares against; a database at version 1 reaches it
      // through upgradeToVersion2.
      super("pay", 2);
      this.orderTable = new DbTable<>(PayOrder.class, null);
   }

   private void createSchema(SQLiteDatabase database) {
      // runOn is given the database passed to the lifecycle callback, which is already open at
      // that point.
      this.getExecutor().runOn(database, new DbTask<Void>() {
         @Override
         public Void execute(SQLiteDatabase database) {
            orderTable.createTable(database, true);
            return null;
         }
      });
   }

   public static PayOrderCache getInstance() {
      if (instance == null) {
         synchronized(PayOrderCache.class) {
            if (instance == null) {
               instance = new PayOrderCache();
            }
         }
      }

      return instance;
   }

   private void insertOrders(List<PayOrder> orders) {
      this.getExecutor().run(new DbTask<Void>() {
         @Override
         public Void execute(SQLiteDatabase database) {
            Iterator<PayOrder> iterator = orders.iterator();

            while (iterator.hasNext()) {
               PayOrder order = iterator.next();
               // Each order is saved one by one inside the same task; an empty list writes
               // nothing.
               orderTable.save(database, order, true);
            }

            return null;
         }
      });
   }

   private void upgradeToVersion2(SQLiteDatabase database) {
      this.getExecutor().runOn(database, new DbTask<Void>() {
         @Override
         public Void execute(SQLiteDatabase database) {
            // Adds the payPlatform column with 0, then the update, given a null filter, writes 0
            // into payPlatform for existing rows.
            orderTable.addColumn(database, orderTable.template.payPlatform, 0);
            orderTable.update(database, new Object[]{orderTable.template.payPlatform, 0}, null);
            return null;
         }
      });
   }

   public void updateDeliveryState(long orderId, int deliveryState) {
      this.getExecutor().run(new DbTask<Void>() {
         @Override
         public Void execute(SQLiteDatabase database) {
            orderTable.updateById(database, orderId, new Object[]{orderTable.template.deliveryState, deliveryState});
            return null;
         }
      });
   }

   public void updateApiRequestCount(long orderId, int apiRequestCount) {
      this.getExecutor().run(new DbTask<Void>() {
         @Override
         public Void execute(SQLiteDatabase database) {
            orderTable.updateById(database, orderId, new Object[]{orderTable.template.apiRequestCount, apiRequestCount});
            return null;
         }
      });
   }

   public long insertOrder(final PayOrder payOrder) {
      Long orderId = this.getExecutor().callWrite(new DbTask<Long>() {
         @Override
         public Long execute(SQLiteDatabase database) {
            // Both timestamps come from one clock reading and are written onto the caller's
            // object, so a new order starts with creTime equal to modTime.
            payOrder.creTime = System.currentTimeMillis();
            payOrder.modTime = payOrder.creTime;
            return orderTable.insert(database, payOrder);
         }
      });
      return orderId;
   }

   public PayOrder queryOrder(long orderID) {
      return this.getExecutor().callRead(new DbTask<PayOrder>() {
         @Override
         public PayOrder execute(SQLiteDatabase database) {
            // Limit 1, offset 0, filtered on the id column; a null or empty result gives null.
            List<PayOrder> result = orderTable.query(
                  database, 1, 0, new Object[]{orderTable.template.id, orderID}
            );
            return result != null && result.size() > 0 ? result.get(0) : null;
         }
      });
   }

   public void updatePayState(final long orderId, final int payState) {
      this.getExecutor().run(new DbTask<Void>() {
         @Override
         public Void execute(SQLiteDatabase database) {
            orderTable.updateById(database, orderId, new Object[]{orderTable.template.payState, payState});
            return null;
         }
      });
   }

   public void updatePayResult(final long orderId, final OrderInfo orderInfo) {
      this.getExecutor().run(new DbTask<Void>() {
         @Override
         public Void execute(SQLiteDatabase database) {
            // Ten flat entries forming five column/value pairs: payId, payOrderId, payState,
            // payToken, payPlatform. getState() is dereferenced directly, so orderInfo must carry
            // a state.
            Object[] values = {
               orderTable.template.payId, orderInfo.getPayId(), orderTable.template.payOrderId, orderInfo.getOrderNo(), orderTable.template.payState, orderInfo.getState().getCode(),
               orderTable.template.payToken, orderInfo.getPayToken(), orderTable.template.payPlatform, orderInfo.getPlatform()
            };
            ArrayList<Object> list = new ArrayList<>(10);

            // Column/value pairs; only pairs with a non-null value are written.
            for (int i = 0; i < 10; i += 2) {
               Object key = values[i];
               Object value = values[i + 1];
               if (value != null) {
                  list.add(key);
                  list.add(value);
               }
            }

            // Example: with payToken and platform null the list holds six entries, and only payId,
            // payOrderId and payState are updated; with no non-null value the row is left
            // untouched.
            if (list.size() > 0) {
               Object[] entries = new Object[list.size()];
               list.toArray(entries);
               orderTable.update(database, entries, new Object[]{orderTable.template.id, orderId});
            }

            return null;
         }
      });
   }

   public void updateServiceOrderId(final long orderId, final String serviceOrderId) {
      this.getExecutor().run(new DbTask<Void>() {
         @Override
         public Void execute(SQLiteDatabase database) {
            orderTable.updateById(database, orderId, new Object[]{orderTable.template.serviceOrderId, serviceOrderId});
            return null;
         }
      });
   }

   // Moves orders from the legacy cache database in batches of 50, deleting each batch once copied.
   public void migrateLegacyDatabase(final Context context) {
      if (this.ready) {
         // The legacy file is checked first, so the helper is never opened when there is no legacy
         // database to read.
         File dbPath = context.getDatabasePath("__com_zenletia_sdk_cache__.db");
         if (dbPath.exists() && dbPath.isFile()) {
            try {
               CacheDbHelper helper = new CacheDbHelper(context);

               try {
                  helper.openWritable();
                  // dataKept is false when the helper just created the file or upgraded it from
                  // below version 3, and then nothing is copied.
                  if (helper.dataKept) {
                     DbTable<PayOrder> legacyTable = new DbTable<>(PayOrder.class, null);
                     SQLiteDatabase legacyDatabase = helper.getWritableDatabase();

                     while (true) {
                        // The offset stays 0 because each copied batch is deleted below; the loop
                        // ends when the legacy table returns no rows, and without the delete it
                        // would repeat the same batch forever.
                        final List<PayOrder> orders = legacyTable.query(legacyDatabase, 50, 0, new Object[0]);
                        if (orders == null || orders.isEmpty()) {
                           break;
                        }

                        // Insertion comes before deletion, so legacy rows are removed only after
                        // they have been passed to this module's table.
                        this.getExecutor().run(new DbTask<Void>() {
                           @Override
                           public Void execute(SQLiteDatabase database) {
                              insertOrders(orders);
                              return null;
                           }
                        });
                        long[] ids = new long[orders.size()];

                        for (int i = 0; i < orders.size(); i++) {
                           ids[i] = orders.get(i).id;
                        }

                        legacyTable.deleteIn(legacyDatabase, legacyTable.template.id, ids);
                     }
                  }
               } catch (Throwable error) {
                  // On failure the helper is still closed, a close failure is attached as
                  // suppressed, and the original error is rethrown; the outer catch logs
                  // Exceptions, while Errors keep propagating.
                  try {
                     helper.close();
                  } catch (Throwable closeError) {
                     error.addSuppressed(closeError);
                  }

                  throw error;
               }

               helper.close();
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      }
   }

   @Override
   public void onCreate(SQLiteDatabase db) {
      super.onCreate(db);
      this.ready = true;
      this.createSchema(db);
   }

   @Override
   public void onUpgrade(SQLiteDatabase db, int from, int to) {
      super.onUpgrade(db, from, to);
      // From version 0 the schema is created; from version 1 only the payPlatform column is added;
      // from 2 or above nothing is done here.
      if (from < 1) {
         this.createSchema(db);
      } else if (from < 2) {
         this.upgradeToVersion2(db);
      }
   }

   public void updatePayStatus(String payToken, final String orderNo, final int orderStatus) {
      this.getExecutor().run(new DbTask<Void>() {
         @Override
         public Void execute(SQLiteDatabase database) {
            // Rows must match both payToken and payOrderId, and every order sharing that pair gets
            // its payState replaced.
            orderTable
               .update(
                     database,
                     new Object[]{orderTable.template.payState, orderStatus},
                     new Object[]{orderTable.template.payToken, payToken, orderTable.template.payOrderId, orderNo}
               );
            return null;
         }
      });
   }

   public long[] queryIdsByState(String pid, final int pidType, Object[] payStates, final Object[] deliveryStates) {
      return this.getExecutor().callRead(new DbTask<long[]>() {
         @Override
         public long[] execute(SQLiteDatabase database) {
            // With a null pid the pid and pidType filters are dropped and pidType is ignored, so
            // ids are matched on pay and delivery state across all products; the state arguments
            // go in whole as the filter values.
            return pid == null
               ? orderTable
                  .queryIds(
                        database,
                        new Object[]{orderTable.template.payState, payStates, orderTable.template.deliveryState, deliveryStates}
                  )
               : orderTable
                  .queryIds(
                        database,
                        new Object[]{
                           orderTable.template.pid,
                           pid,
                           orderTable.template.pidType,
                           pidType,
                           orderTable.template.payState,
                           payStates,
                           orderTable.template.deliveryState,
                           deliveryStates
                        }
                  );
         }
      });
   }

   public Object[] queryProductRecord(String pid, final int pidType, String payToken, String orderId) {
      return this.getExecutor().callRead(new DbTask<Object[]>() {
         @Override
         public Object[] execute(SQLiteDatabase database) {
            List<Object[]> records = orderTable
               .queryColumns(
                     database,
                     new Object[]{orderTable.template.id, orderTable.template.productId},
                     new Object[]{
                        orderTable.template.pid,
                        pid,
                        orderTable.template.pidType,
                        pidType,
                        orderTable.template.payToken,
                        payToken,
                        orderTable.template.payOrderId,
                        orderId
                     }
               );
            // Each record holds the id and productId columns of a matching row; only the first
            // match is returned, or null when none match.
            return records != null && records.size() > 0 ? records.get(0) : null;
         }
      });
   }

   public void updateServicePayState(long orderId, final int servicePayStatus) {
      this.getExecutor().run(new DbTask<Void>() {
         @Override
         public Void execute(SQLiteDatabase database) {
            orderTable.updateById(database, orderId, new Object[]{orderTable.template.servicePayState, servicePayStatus});
            return null;
         }
      });
   }

   public static class CacheDbHelper extends SQLiteOpenHelper {
      /**
       * Stays true when the file is already at version 4, since neither onCreate nor onUpgrade
       * runs then.
       */
      public boolean dataKept = true;

      public CacheDbHelper(Context context) {
         super(context, "__com_zenletia_sdk_cache__.db", null, 4);
      }

      public void openWritable() {
         this.getWritableDatabase();
      }

      @Override
      public void onCreate(SQLiteDatabase db) {
         // A freshly created file holds no orders to migrate.
         this.dataKept = false;
      }

      // Only databases from version 3 on hold data worth migrating.
      @Override
      public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
         this.dataKept = oldVersion >= 3;
      }
   }
}
