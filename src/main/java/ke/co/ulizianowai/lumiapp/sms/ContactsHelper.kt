package ke.co.ulizianowai.lumiapp.sms

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.ContactsContract

object ContactsHelper {

    /**
     * Keyed by the raw address exactly as given, so different spellings of one number get separate
     * entries. A null value records a known miss.
     */
    private val cache = HashMap<String, ContactInfo?>()

    /**
     * Looks up a phone number in the device contacts.
     * Returns null if the lookup fails (e.g. READ_CONTACTS is not granted)
     * or the number is not in contacts. Results, including misses, are cached.
     */
    fun lookup(context: Context, rawAddress: String): ContactInfo? {
        // Skip system pseudo-addresses like "Lumi" and empty strings.
        if (rawAddress.isEmpty() || rawAddress == "Lumi") return null

        cache[rawAddress]?.let { return it }
        // get() returns null both for a stored miss and for an absent key, so containsKey tells
        // them apart.
        if (cache.containsKey(rawAddress)) return null // negative cache

        var result: ContactInfo? = null
        try {
            val uri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(rawAddress)
            )
            context.contentResolver.query(
                uri,
                arrayOf(
                    ContactsContract.PhoneLookup.DISPLAY_NAME,
                    ContactsContract.PhoneLookup.PHOTO_URI,
                    ContactsContract.PhoneLookup.LOOKUP_KEY,
                    ContactsContract.PhoneLookup._ID
                ),
                null, null, null
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val name = cursor.getString(
                        cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME)
                    )
                    val photo = cursor.getString(
                        cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.PHOTO_URI)
                    )
                    val lookupKey = cursor.getString(
                        cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.LOOKUP_KEY)
                    )
                    val contactId = cursor.getLong(
                        cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID)
                    )
                    val detailUri = ContactsContract.Contacts.getLookupUri(contactId, lookupKey)
                    // A match with a blank display name counts as a miss.
                    if (!name.isNullOrBlank()) {
                        result = ContactInfo(name, photo, detailUri.toString())
                    }
                }
            }
        } catch (_: Exception) {
            // READ_CONTACTS not granted yet, or any other runtime error.
        }

        // Failures are cached as misses too. A lookup made before READ_CONTACTS was granted keeps
        // returning null until clearCache() is called.
        cache[rawAddress] = result
        return result
    }

    /** Returns a Bitmap for the given photo_uri, or null on any error. */
    fun loadPhoto(context: Context, photoUri: String): Bitmap? {
        return try {
            // A null stream or undecodable data gives null. The stream is closed after decoding
            // either way.
            context.contentResolver.openInputStream(Uri.parse(photoUri))?.use { stream ->
                BitmapFactory.decodeStream(stream)
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Opens the contact's entry if they are in contacts,
     * or views the number as a tel: URI if they are not.
     */
    fun openProfile(context: Context, address: String) {
        val info = lookup(context, address)
        val intent = if (info != null) {
            Intent(Intent.ACTION_VIEW, Uri.parse(info.lookupUri))
        } else {
            // Numbers with no contact, including failed lookups, open as a tel: URI.
            Intent(Intent.ACTION_VIEW, Uri.parse("tel:$address"))
        }
        try {
            context.startActivity(intent)
        } catch (_: Exception) {
            // No app can handle the intent — do nothing rather than crash.
        }
    }

    /** Clears the in-memory cache. */
    fun clearCache() = cache.clear()
}
