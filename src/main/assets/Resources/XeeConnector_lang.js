var i18n = {
    en: { "position": "position", "odometer": "odometer", "fuel": "fuel level", "battery": "battery voltage", "lock": "lock",
        "locked": "locked", "unlocked": "unlocked" },
    fr: {
        "Xee connected car": "Voiture connectée Xee", "Connecting...": "Connexion...",
        "Authorization failed": "L'autorisation a échoué", "Could not reach Xee": "Xee est injoignable",
        "Connected as": "Connecté en tant que", "position": "position", "odometer": "compteur kilométrique",
        "fuel": "niveau de carburant", "battery": "tension batterie", "lock": "verrouillage",
        "locked": "verrouillé", "unlocked": "déverrouillé"
    }
};
