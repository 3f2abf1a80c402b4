/*
 * Parses one cms document entry from the sync JSON and decides whether it fits a requested brand,
 * land, language and title. The constructor reads id, titel, imported, brands, land and sprache as
 * required keys, so a missing one throws JSONException, while g_datum, filename and subart become
 * null when absent. The requested brand, country and language are stored next to the parsed lists
 * and feed describe().
 */
package com.bosch.rrc.app.util.content.sync;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents a cms document to be synchronized
 */
public class SyncDocument implements ContentItem {

	private final long id;
	private final long imported;
	private final String title;

	private final String date;
	private final String fileName;
	private final String subType;

	private final String brand;
	private final String[] brands;
	private final String[] lands;
	private final String country;
	private final String[] languages;
	private final String language;

	private final JSONObject json;

	public SyncDocument(final JSONObject json, final String brand, final String country, final String language) throws JSONException {
		this.json = json;
		this.brand = brand;
		this.country = country;
		this.language = language;

		this.id = json.getLong("id");
		this.title = json.getString("titel");
		this.date = json.has("g_datum") ? json.getString("g_datum") : null;
		this.fileName = json.has("filename") ? json.getString("filename") : null;
		this.subType = json.has("subart") ? json.getString("subart") : null;
		this.imported = json.getLong("imported");

		// brands, lands and languages are space separated lists
		final String brandsText = json.getString("brands");
		// Example: a brands value "a b" becomes [a, b], and a value without spaces gives a
		// one-entry array.
		this.brands = brandsText.split(" ");

		final String landText = json.getString("land");
		this.lands = landText.split(" ");

		final String languageText = json.getString("sprache");
		this.languages = languageText.split(" ");
	}

	/**
	 * The list [a, b] turns into the text "[a, b]", which is searched for the lowercased needle,
	 * so needle B is found.
	 */
	private boolean containsIgnoreCase(final List<String> haystack, final String needle) {
		// compares against the string form of the whole list
		return haystack.toString().toLowerCase().contains(needle.toLowerCase());
	}

	/**
	 * retrieves the cms document specific id
	 */
	@Override
	public long getId() {
		return this.id;
	}

	/**
	 * each cms document has an "imported" time stamp to indicate a new
	 * revision
	 * 
	 * @return imported time stamp
	 */
	@Override
	public long getImported() {
		return this.imported;
	}

	@Override
	public String describe() {
		// Example: id 42, country de, language DE and imported 123 give "42; DE_de 123".
		return String.format("%s; %s_%s %s", this.getId(), this.getCountry().toUpperCase(), this.getLanguage().toLowerCase(),
				this.getImported());
	}

	public List<String> getBrands() {
		// Arrays.asList returns a fixed-size view backed by the internal array, not a copy.
		return Arrays.asList(this.brands);
	}

	public List<String> getLands() {
		return Arrays.asList(this.lands);
	}

	public String getCountry() {
		return this.country;
	}

	public String getLanguage() {
		return this.language;
	}

	public List<String> getLanguages() {
		return Arrays.asList(this.languages);
	}

	public String getTitle() {
		return this.title;
	}

	public boolean matchesBrand(final String brand) {
		return this.containsIgnoreCase(this.getBrands(), brand);
	}

	public boolean matchesLand(final String land) {
		return this.containsIgnoreCase(this.getLands(), land);
	}

	public boolean matchesLanguage(final String language) {
		return this.containsIgnoreCase(this.getLanguages(), language);
	}

	public boolean matches(final String brand, final String land, final String language, final String title) {
		// The title check is exact and case-sensitive, unlike the three list checks.
		return (this.matchesBrand(brand) && this.matchesLand(land) && this.matchesLanguage(language) && this.getTitle().equals(title));
	}

}
