/*
 * Reads one recipe's nutrition breakdown from a streamed JSON object into this
 * RecipeEnergyDistribution, so the object that parses is itself the domain value returned to the
 * caller. reset clears every field to zero and puts -1 in the ID. fromJson then fills the fields
 * from whichever known keys appear, in any order.
 */
package dk.tallazo.coop.generic.data.json;

import com.google.gson.stream.JsonReader;

import dk.tallazo.coop.generic.data.json.api.JsonParcelable;
import dk.tallazo.coop.generic.data.recipe.RecipeEnergyDistribution;

import java.io.IOException;

class RecipeEnergyDistributionJson extends RecipeEnergyDistribution implements JsonParcelable {

    @Override
    public void reset() {
        setAlcoholPercentage(0);
        setAlcoholWeight(0);
        setCarbohydratePercentage(0);
        setCarbohydrateWeight(0);
        setEnergy(0);
        setFatPercentage(0);
        setFatWeight(0);
        setFiberPercentage(0);
        setFiberWeight(0);
        // No key in fromJson maps to the ID, so the -1 set here is left as it is by parsing.
        setId(-1);
        setProteinPercentage(0);
        setProteinWeight(0);
    }

    /**
     * Expects the reader to sit just before an object and leaves it just after that object. Every
     * value is read with nextInt, so a fractional number such as 12.5 makes Gson throw a
     * NumberFormatException rather than truncate it.
     */
    @Override
    public RecipeEnergyDistribution fromJson(JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String key = reader.nextName();
            if ("AlkoholProcent".equals(key)) { // Alcohol percentage
                setAlcoholPercentage(reader.nextInt());
            } else if ("AlkoholGram".equals(key)) { // Alcohol weight
                setAlcoholWeight(reader.nextInt());
            } else if ("KulhydratProcent".equals(key)) { // Carbohydrate percentage
                setCarbohydratePercentage(reader.nextInt());
            } else if ("KulhydratGram".equals(key)) { // Carbohydrate weight
                setCarbohydrateWeight(reader.nextInt());
            } else if ("EnergiKJ".equals(key)) { // Energy
                setEnergy(reader.nextInt());
            } else if ("FedtProcent".equals(key)) { // Fat percentage
                setFatPercentage(reader.nextInt());
            } else if ("FiberProcent".equals(key)) { // Fiber percentage
                setFiberPercentage(reader.nextInt());
            } else if ("FiberGram".equals(key)) { // Fiber weight
                setFiberWeight(reader.nextInt());
            } else if ("ProteinProcent".equals(key)) { // Protein percentage
                setProteinPercentage(reader.nextInt());
            } else if ("ProteinGram".equals(key)) { // Protein weight
                setProteinWeight(reader.nextInt());
            } else if ("FedtGram".equals(key)) { // Fat weight
                setFatWeight(reader.nextInt());
            } else if ("ProteinGram".equals(key)) { // Protein weight
                setProteinWeight(reader.nextInt());
            } else if ("ProteinGram".equals(key)) { // Protein weight
                setProteinWeight(reader.nextInt());
            } else {
                // Unknown keys, including nested objects or arrays, are skipped whole so the
                // reader stays aligned on the next key.
                reader.skipValue();
            }
        }
        // Consumes the closing brace, which lets the recipe parser continue with the next key of
        // its own object after this call returns.
        reader.endObject();
        return this;
    }
}
