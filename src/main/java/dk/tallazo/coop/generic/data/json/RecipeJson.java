/*
 * Builds a full Recipe from one streamed JSON object and hands nested objects to the energy
 * distribution, image, category and sub recipe parsers in this package. Each nested parser works
 * on the same reader and returns after consuming exactly its own object, so this loop resumes at
 * the next key. Images and sub recipes are linked back to this recipe as they are read. Categories
 * are not kept; they are flattened into recipe to sub category links. reset clears every scalar to
 * its empty value and every collection to null.
 */
package dk.tallazo.coop.generic.data.json;

import com.google.gson.stream.JsonReader;

import dk.tallazo.coop.generic.data.json.api.JsonParcelable;
import dk.tallazo.coop.generic.data.recipe.Recipe;
import dk.tallazo.coop.generic.data.recipe.RecipeCategory;
import dk.tallazo.coop.generic.data.recipe.RecipeEnergyDistribution;
import dk.tallazo.coop.generic.data.recipe.RecipeImage;
import dk.tallazo.coop.generic.data.recipe.RecipeSubCategory;
import dk.tallazo.coop.generic.data.recipe.RecipeToRecipeSubCategory;
import dk.tallazo.coop.generic.data.recipe.SubRecipe;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

class RecipeJson extends Recipe implements JsonParcelable {

    @Override
    public void reset() {
        setId(-1);
        setExternalId(-1);
        setChefAdvice(null);
        setChefName(null);
        setCookingTime(null);
        setFavorite(0);
        setFullDescription(null);
        setShortDescription(null);
        setMd5(null);
        setName(null);
        setNumberOfPersons(0);
        setOwnTemperature(null);
        setPreparationTime(null);
        setSubHeader(null);
        setEnergyDistribution(null);
        setRecipeImages(null);
        setRecipeToSubCategoryMapping(null);
        setSubRecipes(null);
    }

    /**
     * Keys may arrive in any order, and a repeated key replaces the earlier value. An absent key
     * leaves its field as it was, so only a fresh or reset instance gives a clean result.
     */
    @Override
    public Recipe fromJson(JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String key = reader.nextName();
            if ("Id".equals(key)) { // External ID
                // The JSON Id becomes the external ID; the local ID is not touched here.
                setExternalId(reader.nextLong());
            } else if ("KokkensRaad".equals(key)) { // Chef advice
                setChefAdvice(reader.nextString());
            } else if ("KokkensNavn".equals(key)) { // Chef name
                setChefName(reader.nextString());
            } else if ("TilberedningsTid".equals(key)) { // Cooking time
                setCookingTime(reader.nextString());
            } else if ("EnergiFordeling".equals(key)) { // Energy distribution
                // The nested parser reads the whole EnergiFordeling object, so this key needs no
                // skipValue.
                RecipeEnergyDistribution e = new RecipeEnergyDistributionJson().fromJson(reader);
                setEnergyDistribution(e);
            } else if ("Tekst".equals(key)) { // Full description
                setFullDescription(reader.nextString());
            } else if ("MD5".equals(key)) { // MD5
                setMd5(reader.nextString());
            } else if ("Navn".equals(key)) { // Name
                setName(reader.nextString());
            } else if ("PersonAntal".equals(key)) { // Number of persons
                setNumberOfPersons(reader.nextInt());
            } else if ("OvnTemperatur".equals(key)) { // Oven temperature
                setOwnTemperature(reader.nextString());
            } else if ("ForberedningsTid".equals(key)) { // Preparation time
                setPreparationTime(reader.nextString());
            } else if ("KortBeskrivelse".equals(key)) { // Short description
                setShortDescription(reader.nextString());
            } else if ("UnderTitle".equals(key)) { // Sub header
                setSubHeader(reader.nextString());
            } else if ("Billeder".equals(key)) { // Images
                reader.beginArray();
                // A new list is built for each occurrence, so an empty array sets an empty
                // collection rather than null.
                Collection<RecipeImage> coll = new ArrayList<>();
                while (reader.hasNext()) {
                    RecipeImage i = new RecipeImageJson().fromJson(reader);
                    // Each image is linked back to this recipe as soon as it is read.
                    i.setRecipe(this);
                    coll.add(i);
                }
                setRecipeImages(coll);
                reader.endArray();
            } else if ("Kategorier".equals(key)) { // Categories
                reader.beginArray();
                // Only sub categories are recorded: each one becomes a RecipeToRecipeSubCategory
                // that pairs it with this recipe, and the parent category object is dropped. For
                // example, two categories holding two and three sub categories give five mappings,
                // and a category whose sub category collection is empty adds none.
                Collection<RecipeToRecipeSubCategory> mappings = new ArrayList<>();
                while (reader.hasNext()) {
                    RecipeCategory c = new RecipeCategoryJson().fromJson(reader);
                    Collection<RecipeSubCategory> subs = c.getSubCategories();
                    for (RecipeSubCategory sub : subs) {
                        mappings.add(new RecipeToRecipeSubCategory(this, sub));
                    }
                }
                setRecipeToSubCategoryMapping(mappings);
                reader.endArray();
            } else if ("DelOpskrifter".equals(key)) { // Sub recipes
                reader.beginArray();
                Collection<SubRecipe> col = new ArrayList<>();
                while (reader.hasNext()) {
                    SubRecipe sub = new SubRecipeJson().fromJson(reader);
                    // Sub recipes are parsed by SubRecipeJson and linked back to this recipe in
                    // the same way as images.
                    sub.setRecipe(this);
                    col.add(sub);
                }
                setSubRecipes(col);
                reader.endArray();
            } else {
                // Unrecognised keys are skipped as whole values, so nested data under them cannot
                // throw the reader out of step.
                reader.skipValue();
            }
        }
        reader.endObject();
        return this;
    }

}
