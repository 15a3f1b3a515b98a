package com.garrilio.app.data

import androidx.room.Dao
import androidx.room.Database
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.RoomDatabase
import kotlinx.coroutines.flow.Flow

@Database(
    entities = [AccountEntity::class, FolderEntity::class, MessageEntity::class, BodyEntity::class, BlockedEntity::class],
    version = 1,
    exportSchema = false,
)
abstract class AppDb : RoomDatabase() {
    abstract fun accounts(): AccountDao
    abstract fun folders(): FolderDao
    abstract fun messages(): MessageDao
    abstract fun bodies(): BodyDao
    abstract fun blocked(): BlockedDao
}

@Dao
interface AccountDao {
    @Query("SELECT * FROM accounts ORDER BY id")
    fun observe(): Flow<List<AccountEntity>>

    @Query("SELECT * FROM accounts ORDER BY id")
    suspend fun all(): List<AccountEntity>

    @Query("SELECT * FROM accounts WHERE id = :id")
    suspend fun get(id: Long): AccountEntity?

    @Insert
    suspend fun insert(a: AccountEntity): Long

    @Query("DELETE FROM accounts WHERE id = :id")
    suspend fun delete(id: Long)

    @Query("UPDATE accounts SET lastInboxUid = :uid WHERE id = :id")
    suspend fun setLastInboxUid(id: Long, uid: Long)
}

@Dao
interface FolderDao {
    @Query("SELECT * FROM folders WHERE accountId = :accountId ORDER BY position")
    fun observe(accountId: Long): Flow<List<FolderEntity>>

    @Query("SELECT accountId, unread FROM folders WHERE role = 'INBOX'")
    fun observeInboxUnread(): Flow<List<InboxUnread>>

    @Query("SELECT fullName FROM folders WHERE accountId = :accountId AND role = :role ORDER BY position LIMIT 1")
    suspend fun byRole(accountId: Long, role: String): String?

    @Query("DELETE FROM folders WHERE accountId = :accountId")
    suspend fun deleteAccount(accountId: Long)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(rows: List<FolderEntity>)
}

@Dao
interface MessageDao {
    @Query("SELECT * FROM messages WHERE accountId = :accountId AND folder = :folder ORDER BY date DESC, uid DESC LIMIT :limit")
    fun observeFolder(accountId: Long, folder: String, limit: Int): Flow<List<MessageEntity>>

    @Query("SELECT * FROM messages WHERE folder = 'INBOX' ORDER BY date DESC, uid DESC LIMIT :limit")
    fun unified(limit: Int): Flow<List<MessageEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(rows: List<MessageEntity>)

    @Query("DELETE FROM messages WHERE accountId = :accountId")
    suspend fun deleteAccount(accountId: Long)

    @Query("DELETE FROM messages WHERE accountId = :accountId AND folder = :folder")
    suspend fun deleteFolder(accountId: Long, folder: String)

    @Query("DELETE FROM messages WHERE accountId = :accountId AND folder = :folder AND uid IN (:uids)")
    suspend fun deleteUids(accountId: Long, folder: String, uids: List<Long>)

    @Query(
        "SELECT m.* FROM messages m LEFT JOIN bodies b ON b.accountId = m.accountId AND b.folder = m.folder AND b.uid = m.uid " +
            "WHERE m.accountId = :accountId AND m.folder = :folder AND b.uid IS NULL ORDER BY m.date DESC LIMIT :limit",
    )
    suspend fun newestWithoutBody(accountId: Long, folder: String, limit: Int): List<MessageEntity>

    @Query("SELECT * FROM messages WHERE accountId = :accountId AND folder = :folder AND lower(fromAddress) = :address")
    suspend fun forAddress(accountId: Long, folder: String, address: String): List<MessageEntity>

    @Query("SELECT uid FROM messages WHERE accountId = :accountId AND folder = :folder AND lower(fromAddress) = :address")
    suspend fun uidsFrom(accountId: Long, folder: String, address: String): List<Long>

    @Query("UPDATE messages SET seen = :seen WHERE accountId = :accountId AND folder = :folder AND uid IN (:uids)")
    suspend fun setSeen(accountId: Long, folder: String, uids: List<Long>, seen: Boolean)

    @Query("UPDATE messages SET flagged = :flagged WHERE accountId = :accountId AND folder = :folder AND uid IN (:uids)")
    suspend fun setFlagged(accountId: Long, folder: String, uids: List<Long>, flagged: Boolean)
}

@Dao
interface BodyDao {
    @Query("SELECT * FROM bodies WHERE accountId = :accountId AND folder = :folder AND uid = :uid")
    suspend fun get(accountId: Long, folder: String, uid: Long): BodyEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun put(b: BodyEntity)

    @Query("DELETE FROM bodies WHERE accountId = :accountId")
    suspend fun deleteAccount(accountId: Long)

    @Query("DELETE FROM bodies WHERE accountId = :accountId AND folder = :folder AND uid IN (:uids)")
    suspend fun deleteUids(accountId: Long, folder: String, uids: List<Long>)

    @Query(
        "DELETE FROM bodies WHERE accountId = :accountId AND folder = :folder " +
            "AND uid NOT IN (SELECT uid FROM messages WHERE accountId = :accountId AND folder = :folder)",
    )
    suspend fun prune(accountId: Long, folder: String)
}

@Dao
interface BlockedDao {
    @Query("SELECT * FROM blocked ORDER BY address")
    fun observe(): Flow<List<BlockedEntity>>

    @Query("SELECT address FROM blocked")
    suspend fun addresses(): List<String>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(e: BlockedEntity)

    @Query("DELETE FROM blocked WHERE address = :address")
    suspend fun delete(address: String)
}
