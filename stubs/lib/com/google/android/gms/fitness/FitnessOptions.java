// Stand-in for play-services-fitness (not served): com.google.android.gms.fitness.FitnessOptions,
// the sign-in extension naming the fitness scopes to request.
package com.google.android.gms.fitness;

import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignInOptionsExtension;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class FitnessOptions implements GoogleSignInOptionsExtension {
    public static final int ACCESS_READ = 0;
    public static final int ACCESS_WRITE = 1;

    private final Set<Scope> scopes;

    private FitnessOptions(Set<Scope> scopes) {
        this.scopes = scopes;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public int getExtensionType() {
        return GoogleSignInOptionsExtension.FITNESS;
    }

    @Override
    public Bundle toBundle() {
        return new Bundle();
    }

    @Override
    public List<Scope> getImpliedScopes() {
        return new ArrayList<>(scopes);
    }

    public static final class Builder {
        private final Set<Scope> scopes = new LinkedHashSet<>();

        Builder() {
        }

        public Builder addDataType(DataType dataType, int access) {
            if (access != ACCESS_READ && access != ACCESS_WRITE) throw new IllegalArgumentException("valid access types are FitnessOptions.ACCESS_READ or FitnessOptions.ACCESS_WRITE");
            scopes.add(new Scope("https://www.googleapis.com/auth/fitness." + scopeGroup(dataType)
                    + (access == ACCESS_WRITE ? ".write" : ".read")));
            return this;
        }

        public FitnessOptions build() {
            return new FitnessOptions(new LinkedHashSet<>(scopes));
        }

        /** The Fit scope family a data type belongs to. */
        private static String scopeGroup(DataType type) {
            String name = type.getName();
            if (name.startsWith("com.google.nutrition")) return "nutrition";
            if (name.equals("com.google.speed") || name.equals("com.google.distance.delta")) return "location";
            if (name.equals("com.google.weight") || name.equals("com.google.height")
                    || name.equals("com.google.body.fat.percentage") || name.equals("com.google.heart_rate.bpm")) return "body";
            // Any type not named above gets the activity scopes here, though the library puts
            // some, such as location samples, in other families.
            return "activity";
        }
    }
}
